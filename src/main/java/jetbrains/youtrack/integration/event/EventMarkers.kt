/*
 * Registers two Spring EventMarker beans with ids 2 and 4 under fixed bean names, and exposes
 * top-level properties that look each one up again by that same name through ServiceLocator. The
 * names in @Bean and in getBean must stay identical, or the lookup fails.
 */
package jetbrains.youtrack.integration.event

import jetbrains.youtrack.api.events.EventMarker
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class EventMarkers {

    @Bean("buildServerChangeEventMarker")
    open fun getBuildServerEventMarker(): EventMarker {
        val result = EventMarker()
        result.id = 2

        return result
    }

    @Bean("buildServerTaxidermyEventMarker")
    open fun getBuildServerTaxidermyEventMarker(): EventMarker {
        val result = EventMarker()
        result.id = 4

        return result
    }
}

/**
 * This is resolved on every read rather than cached, and the cast assumes the bean under this name
 * is an EventMarker.
 */
val buildServerChangeEventMarker: EventMarker
    get() = ServiceLocator.getBean("buildServerChangeEventMarker") as EventMarker

val buildServerTaxidermyEventMarker: EventMarker
    get() = ServiceLocator.getBean("buildServerTaxidermyEventMarker") as EventMarker
