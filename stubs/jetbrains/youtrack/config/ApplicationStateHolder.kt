// Stand-in for the YouTrack host: the application's life-cycle state.
package jetbrains.youtrack.config

enum class ApplicationState { STARTING, RUNNING, SHUTTING_DOWN }

object ApplicationStateHolder {
    var state: ApplicationState = ApplicationState.RUNNING
    var isReadonly: Boolean = false
    val isShuttingDown: Boolean get() = state == ApplicationState.SHUTTING_DOWN
    fun get(): ApplicationState = state
}

val applicationStateHolder: ApplicationStateHolder get() = ApplicationStateHolder
