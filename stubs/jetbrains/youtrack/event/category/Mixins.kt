// Stand-in for the YouTrack host: what event categories mix in (see AbstractEventCategory.accepts).
package jetbrains.youtrack.event.category

import jetbrains.youtrack.api.events.EventCategory

/** Accepts the addition of an entity of the target type. */
interface AddEntityCategoryMixin : EventCategory

/** Accepts events whose container is an issue. */
interface IssueContainerEventCategoryMixin : EventCategory

/** Accepts changes of one member of entities of the target type. */
interface EntityMemberEventCategoryMixin : EventCategory {
    val acceptedMemberName: String
}
