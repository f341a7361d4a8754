// Stand-in for the YouTrack host: an error shown to the user as it is.
package jetbrains.youtrack.core

open class LogicException(message: String?) : RuntimeException(message)
