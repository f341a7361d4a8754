// Stand-in for the YouTrack host: a description of a stored event for messages.
package jetbrains.youtrack.event.rollback

import jetbrains.youtrack.event.persistent.XdAbstractEvent

fun getEventDebugInfo(event: XdAbstractEvent): String =
    "${event.getActivityId()} (${event.getMemberName() ?: "added"} of ${event.getTarget().type} ${event.getTarget().id} in ${event.getContainer().id} by ${event.getAuthor()})"
