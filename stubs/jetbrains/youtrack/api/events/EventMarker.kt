// Stand-in for the YouTrack host: markers put on the events made while they are added.
package jetbrains.youtrack.api.events

class EventMarker {
    var id: Int = 0

    fun add() {
        active.get().add(this)
    }

    fun remove() {
        active.get().remove(this)
    }

    companion object {
        private val active = ThreadLocal.withInitial { mutableListOf<EventMarker>() }

        /** The id of the marker added last on this thread, as events made now carry it. */
        val current: Int? get() = active.get().lastOrNull()?.id

        /** The marker added last on this thread, if any. */
        val currentMarker: EventMarker? get() = active.get().lastOrNull()
    }
}
