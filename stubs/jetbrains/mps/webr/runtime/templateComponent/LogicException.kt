// Stand-in for the YouTrack host: the older name of the error shown to the user as it is.
package jetbrains.mps.webr.runtime.templateComponent

open class LogicException(message: String?) : jetbrains.youtrack.core.LogicException(message)
