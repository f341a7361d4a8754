// Stand-in for the YouTrack host: starts one Spring context with the host's own beans and the plugin's scanned package.
package jetbrains.youtrack.spring.runtime

import jetbrains.youtrack.api.statistics.StatisticsService
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class HostBeans {
    @Bean("statService")
    open fun statService() = StatisticsService()
}

object YouTrackHost {
    const val PLUGIN_PACKAGE = "jetbrains.youtrack.integration"

    /** Starts the host with the plugin in [PLUGIN_PACKAGE] and the given integration classes (Spring components). */
    fun start(vararg integrationClasses: Class<*>): AnnotationConfigApplicationContext {
        val context = AnnotationConfigApplicationContext()
        ServiceLocator.context = context
        context.register(HostBeans::class.java)
        if (integrationClasses.isNotEmpty()) context.register(*integrationClasses)
        context.scan(PLUGIN_PACKAGE)
        context.refresh()
        return context
    }
}
