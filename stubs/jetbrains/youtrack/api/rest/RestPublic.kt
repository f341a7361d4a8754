// Stand-in for the YouTrack host: marks REST classes and members of the public API.
package jetbrains.youtrack.api.rest

@Retention(AnnotationRetention.RUNTIME)
annotation class RestPublic
