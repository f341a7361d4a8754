package jetbrains.youtrack.integration.gap

import com.fasterxml.jackson.annotation.JsonIgnore

import javax.ws.rs.WebApplicationException

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.integration.service.getProgressMessage
import jetbrains.youtrack.integration.service.getStateMessage
import jetbrains.youtrack.integration.service.progressStateHolder

open class ChangesProcessorProgress(@get:JsonIgnore val parent: ChangesProcessor? = null): Entity() {
    override val id: String
        get() = "changesProcessorProgress"

    protected override fun isAccessible(): Boolean = parent?.canAccess() ?: true

    open val running: Boolean
        get() = progressStateHolder.isRunning(parent!!.xdEntity)

    open val message: String?
        get() = if (running) {
            getProgressMessage(parent!!.xdEntity)
        } else {
            getStateMessage(parent!!.xdEntity)
        }

    fun assertIdle() {
        if (running) {
            throw WebApplicationException(405)
        }
    }
}
