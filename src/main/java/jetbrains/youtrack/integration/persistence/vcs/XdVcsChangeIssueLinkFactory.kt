/*
 * Builds the required many-to-one link from a change to its issue as a function object, so the
 * property provider can create the link only when first needed. Each invoke makes a new link from
 * XdIssue's entity type, the stored opposite property, the database names and both delete
 * policies.
 */
package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdManyToOneRequiredLink
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.util.entityType
import kotlin.reflect.KProperty1

/**
 * Lazily builds the required link from a change to its issue.
 */
class XdVcsChangeIssueLinkFactory(
    private val oppositeLink: KProperty1<XdIssue, XdMutableQuery<XdVcsChange>>,
    private val dbPropertyName: String?,
    private val dbOppositePropertyName: String?,
    private val onDelete: OnDeletePolicy,
    private val onTargetDelete: OnDeletePolicy
) : () -> XdManyToOneRequiredLink<XdVcsChange, XdIssue> {
    override fun invoke(): XdManyToOneRequiredLink<XdVcsChange, XdIssue> = XdManyToOneRequiredLink<XdVcsChange, XdIssue>(
        XdIssue::class.entityType,
        oppositeLink,
        dbPropertyName,
        dbOppositePropertyName,
        onDelete,
        onTargetDelete
    )

}
