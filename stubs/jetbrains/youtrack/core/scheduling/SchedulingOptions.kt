// Stand-in for the YouTrack host: the throttle of scheduled jobs.
package jetbrains.youtrack.core.scheduling

object SchedulingOptions {
    /** The least time between two runs of a scheduled job, in millis (system property, 1 minute by default). */
    val minIntervalBetweenCronJobsForHostedYouTrack: Long
        get() = java.lang.Long.getLong("jetbrains.youtrack.minIntervalBetweenCronJobs", 60_000L)

    fun isNextCronJobAllowed(lastStart: Long?, minInterval: Long): Boolean =
        lastStart == null || System.currentTimeMillis() - lastStart >= minInterval
}
