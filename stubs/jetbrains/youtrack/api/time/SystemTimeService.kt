// Stand-in for the YouTrack host: the clock, which tests may set.
package jetbrains.youtrack.api.time

import jetbrains.youtrack.spring.runtime.ServiceLocator

class SystemTimeService {
    /** A fixed time in millis, or null for the real clock. */
    var fixed: Long? = null

    val now: Long get() = fixed ?: System.currentTimeMillis()
}

val systemTimeService: SystemTimeService get() = ServiceLocator.getBean("systemTimeService") as SystemTimeService
