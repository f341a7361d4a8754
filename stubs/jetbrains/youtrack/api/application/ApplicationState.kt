// Stand-in for the YouTrack host: the application's life-cycle states, under the name the API gives them.
package jetbrains.youtrack.api.application

typealias ApplicationState = jetbrains.youtrack.config.ApplicationState
