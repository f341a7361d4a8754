/*
 * Reports the run state of one changes processor. running asks progressStateHolder about the
 * parent's entity, message returns the progress message while running and the state message
 * otherwise, and assertIdle turns a running state into HTTP 405. ChangesProcessor.updateProgress
 * calls assertIdle before launching a run.
 */
package jetbrains.youtrack.integration.gap

import com.fasterxml.jackson.annotation.JsonIgnore

import javax.ws.rs.WebApplicationException

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.integration.service.progressMessage
import jetbrains.youtrack.integration.service.stateMessage
import jetbrains.youtrack.integration.service.progressStateHolder

open class ChangesProcessorProgress(@get:JsonIgnore val parent: ChangesProcessor? = null): Entity() {
    override val id: String
        get() = "changesProcessorProgress"

    /**
     * Without a parent, access is granted. Running and message, however, need a parent and throw
     * NullPointerException through !! if it is missing.
     */
    protected override fun isAccessible(): Boolean = parent?.canAccess() ?: true

    open val running: Boolean by readOnlyDelegate {
        progressStateHolder.isRunning(parent!!.xdEntity)
    }

    open val message: String?
        get() = if (running) {
            parent!!.xdEntity.progressMessage
        } else {
            parent!!.xdEntity.stateMessage
        }

    fun assertIdle() {
        if (running) {
            throw WebApplicationException(405)
        }
    }
}
