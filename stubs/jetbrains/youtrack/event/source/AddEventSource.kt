// Stand-in for the YouTrack host: a source of "added" events made from stored entities when an activity is shown.
package jetbrains.youtrack.event.source

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventSelector
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

abstract class AddEventSource<C : XdEntity, T : XdEntity> {
    abstract val ordinal: Int
    abstract val type: String
    abstract val sourceId: String
    abstract val containerType: XdEntityType<C>
    abstract val targetType: XdEntityType<T>

    /** The targets whose addition shows in [container]'s activity (all containers when null). */
    abstract fun queryTargets(container: C?, target: T?, selector: EventSelector, reverse: Boolean): Sequence<T>

    abstract fun toAddEvent(container: C?, target: T, timestamp: Long?): Event
}
