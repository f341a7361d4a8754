/*
 * Recomputes what a VCS item mentions whenever the item is created or its text changes, leaving
 * the parsing to the shared mentions helper. Both callbacks run synchronously, before constraints
 * are checked.
 */
package jetbrains.youtrack.integration.persistence

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.integration.persistence.vcs.XdAbstractVcsItem
import jetbrains.youtrack.persistent.mention.AbstractMentionsListener
import jetbrains.youtrack.persistent.mention.XdTextPropertyWrapper
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.reattach
import org.springframework.stereotype.Component

@Component
open class VcsMentionsListener : SelfRegisteredXdListener<XdAbstractVcsItem>() {
    /**
     * Pairs the text property with its database field name, which the update check needs to ask
     * the entity whether that field changed.
     */
    private fun getTextProperties() = listOf(
            XdTextPropertyWrapper(
                    XdAbstractVcsItem::text,
                    XdAbstractVcsItem::text.getDBName()
            )
    )

    override fun addedSyncBeforeConstraints(added: XdAbstractVcsItem) {
        AbstractMentionsListener.updateMentioned(added, null, getTextProperties().map { it.get(added) })
    }

    override fun updatedSyncBeforeConstraints(old: XdAbstractVcsItem, current: XdAbstractVcsItem) {
        // Reattaching the old snapshot lets hasChanges see this transaction's pending edits, so
        // updates that leave the text alone skip the rescan.
        if (getTextProperties().any { old.reattach().hasChanges(it.dbName) }) {
            AbstractMentionsListener.updateMentioned(current, null, getTextProperties().map { it.get(current) })
        }
    }
}
