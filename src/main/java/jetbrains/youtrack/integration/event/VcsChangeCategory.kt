/*
 * Registers the event category for VCS changes as a group head. It combines add-entity behavior
 * with the target type, wrapping and proxying inherited from the VCS change mixin.
 */
package jetbrains.youtrack.integration.event

import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.event.category.AddEntityCategoryMixin
import jetbrains.youtrack.integration.gap.vcs.VcsChangeActivityItem

import org.springframework.stereotype.Component

@Component
@RestPublic
open class VcsChangeCategory : AbstractEventCategory(), AddEntityCategoryMixin, VcsChangeCategoryMixin {
    override val isGroupHead: Boolean
        get() = true

    override fun getField(e: Event): IField<*>? {
        // Every event gets a new filter field, whatever the event holds.
        return VcsChangeFilterField()
    }

    override fun createActivity(e: Event): VcsChangeActivityItem {
        // The activity item wraps the raw event unchanged.
        return VcsChangeActivityItem(e)
    }
}
