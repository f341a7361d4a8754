// Stand-in for the YouTrack host: usage statistics, counted in memory.
package jetbrains.youtrack.api.statistics

import jetbrains.youtrack.spring.runtime.ServiceLocator

interface StatisticsProvider {
    val featureId: String
}

class StatisticsFeatureDescription(val group: String, val id: String) : StatisticsProvider {
    override val featureId: String get() = "$group.$id"
}

class StatisticsService {
    val serverEvents = mutableMapOf<String, Int>()
    val userEvents = mutableMapOf<String, Int>()

    fun logServerEvent(provider: StatisticsProvider) {
        serverEvents.merge(provider.featureId, 1, Int::plus)
    }

    fun logEvent(provider: StatisticsProvider) {
        userEvents.merge(provider.featureId, 1, Int::plus)
    }
}

val statisticsService: StatisticsService get() = ServiceLocator.getBean("statService") as StatisticsService
