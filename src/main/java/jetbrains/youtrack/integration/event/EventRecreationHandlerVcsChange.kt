/*
 * Supplies one recreation stub per stored XdVcsChange. Each stub takes its time from fetched,
 * falling back to created when fetched is null, along with the change's user, entity and issue.
 * The last stub argument is always null.
 */
package jetbrains.youtrack.integration.event

import jetbrains.youtrack.event.refactoring.EventRecreationHandler
import jetbrains.youtrack.event.refactoring.EventRecreationStub
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

@Component
class EventRecreationHandlerVcsChange : EventRecreationHandler {

    override fun getEntityType(): String = XdVcsChange.entityType

    override fun getStubs(): Sequence<EventRecreationStub> =
            XdVcsChange.all().asSequence().map { EventRecreationStub(it.fetched ?: it.created, it.user, it.entity, it.issue, null) }
}
