/*
 * Supplies one group of entities with commands: every branch action whose command is set, with
 * "command" named as the property to process.
 */
package jetbrains.youtrack.integration.plugin

import jetbrains.youtrack.api.l10n.EntityWithCommandProvider
import jetbrains.youtrack.api.l10n.EntityWithQueries
import jetbrains.youtrack.integration.persistence.ci.XdAbstractBranchAction
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import org.springframework.stereotype.Service

@Service
class BranchActionsCommandsProvider : EntityWithCommandProvider {

    override fun getEntitiesWithCommands(): Sequence<EntityWithQueries> {
        return sequenceOf(
                EntityWithQueries(
                        description = "BranchActions",
                        entities = XdAbstractBranchAction.filter {
                            // Actions without a command are dropped, so consumers of this group
                            // never get a null command property.
                            it.command ne null
                        }.asSequence(),
                        properties = listOf("command")
                )
        )
    }
}
