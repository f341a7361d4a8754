/*
 * Exposes a changes processor's progress over REST: running asks the shared progressStateHolder
 * about the parent's stored entity, and message shows progress text while running and state text
 * otherwise.
 */
package jetbrains.youtrack.integration.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore
import javax.ws.rs.WebApplicationException
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.integration.service.progressMessage
import jetbrains.youtrack.integration.service.stateMessage
import jetbrains.youtrack.integration.vcs.progressStateHolder

open class ChangesProcessorProgress(@get:JsonIgnore val parent: ChangesProcessor? = null) : Entity() {

    open val id
        get() = "changesProcessorProgress"

    /**
     * Both running and message dereference parent with !!, so they need an instance built with a
     * non-null parent.
     */
    open val running
        get() = progressStateHolder.isRunning(parent!!.xdEntity)

    open val message
        get() = if (running) parent!!.xdEntity.progressMessage else parent!!.xdEntity.stateMessage

    fun assertIdle() {
        // 405 Method Not Allowed
        if (running) throw WebApplicationException(405)
    }

}
