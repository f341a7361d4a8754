// Stand-in for the YouTrack host: marks REST members and classes for internal clients only.
package jetbrains.youtrack.gaprest

@Retention(AnnotationRetention.RUNTIME)
annotation class RestInternal
