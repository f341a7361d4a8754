// Stand-in for the YouTrack host: the category of "the issue is mentioned in ..." events (a link of the issue changed).
package jetbrains.youtrack.event.category.issue

import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.category.EntityMemberEventCategoryMixin
import jetbrains.youtrack.event.gaprest.impl.LinksActivityItem
import jetbrains.youtrack.event.security.DefaultProxyEvent
import jetbrains.youtrack.gaprest.db.XodusDatabase

abstract class AbstractIssueMentionedCategory : AbstractEventCategory(), EntityMemberEventCategoryMixin {
    override fun getTargetType(): String = "Issue"
    override fun wrapTarget(target: Entity): Any = XodusDatabase.wrap(Issue::class.java, target)
    override fun createProxyEvent(e: Event): Event = DefaultProxyEvent(e, this)
    override fun createActivity(e: Event): Any = LinksActivityItem(e)
}
