/*
 * Default methods that tie an issue-container event category to VCS change entities. They name the
 * target type, wrap a raw entity as a VcsChange through XodusDatabase, and choose the proxy class
 * used for visibility.
 */
package jetbrains.youtrack.integration.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.category.IssueContainerEventCategoryMixin
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gap.vcs.VcsChange
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange

interface VcsChangeCategoryMixin : IssueContainerEventCategoryMixin {
    override fun getTargetType(): String {
        return XdVcsChange.entityType
    }

    override fun wrapTarget(target: Entity): VcsChange {
        return XodusDatabase.wrap(VcsChange::class.java, target)
    }

    override fun createProxyEvent(e: Event): Event {
        // The category passes itself in, so the proxy reports this category.
        return VcsChangeProxyEvent(e, this)
    }
}
