@file:JvmName("EventMarkersKt")

package jetbrains.youtrack.integration.event

import jetbrains.youtrack.api.events.EventMarker
import jetbrains.youtrack.spring.runtime.ServiceLocator

val buildServerChangeEventMarker: EventMarker
    get() = ServiceLocator.getBean("buildServerChangeEventMarker") as EventMarker

val buildServerTaxidermyEventMarker: EventMarker
    get() = ServiceLocator.getBean("buildServerTaxidermyEventMarker") as EventMarker
