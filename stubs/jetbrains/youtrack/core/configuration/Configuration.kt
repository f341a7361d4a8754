// Stand-in for the YouTrack host: configuration parameters (system properties) and the application mode.
package jetbrains.youtrack.core.configuration

import jetbrains.youtrack.spring.runtime.ServiceLocator

class CentralManager {
    /** True while the application runs in maintenance ("dumb") mode. */
    var isAppDumbMode: Boolean = false
}

val centralManager: CentralManager get() = ServiceLocator.getBean("centralManager") as CentralManager

class IntParameter(val name: String, private val default: Int) {
    val value: Int get() = Integer.getInteger(name, default)

    companion object {
        fun fromConfig(name: String, default: Int) = IntParameter(name, default)
    }
}
