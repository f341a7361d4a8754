/*
 * Defines an issue-mentioned event category whose accepted member is the persisted name of the
 * issue's mentionedInVcsChanges link. All other behaviour comes from
 * AbstractIssueMentionedCategory.
 */
package jetbrains.youtrack.integration.event

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.event.category.issue.AbstractIssueMentionedCategory
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.integration.persistence.mentionedInVcsChanges
import kotlinx.dnq.util.getDBName
import org.springframework.stereotype.Component

@Component
@RestInternal
open class IssueMentionedInVcsChangesCategory : AbstractIssueMentionedCategory() {
    /**
     * getDBName yields the stored link name, which may differ from the Kotlin property name.
     */
    override val acceptedMemberName: String
        get() = XdIssue::mentionedInVcsChanges.getDBName()
}
