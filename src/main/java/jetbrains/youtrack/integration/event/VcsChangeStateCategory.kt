/*
 * Registers a Spring-managed, REST-public event category for the "state" member, and builds each
 * activity from the event as a simple item whose value is typed as Byte.
 */
package jetbrains.youtrack.integration.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.event.category.EntityMemberEventCategoryMixin
import jetbrains.youtrack.event.gaprest.impl.SimpleValueActivityItem
import jetbrains.youtrack.integration.gap.vcs.VcsChange
import org.springframework.stereotype.Component

@RestPublic
@Component
class VcsChangeStateCategory: AbstractEventCategory(), EntityMemberEventCategoryMixin, VcsChangeCategoryMixin {

    /**
     * Supplies the member name to EntityMemberEventCategoryMixin; this string literal is what ties
     * the category to "state".
     */
    override val acceptedMemberName: String = "state"

    override fun createActivity(e: Event) = SimpleValueActivityItem<Byte>(e)
}
