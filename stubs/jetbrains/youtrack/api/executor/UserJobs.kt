// Stand-in for the YouTrack host: persistent user jobs; the host runs a job as soon as it is created (after the flush, for one created by a flush listener).
package jetbrains.youtrack.api.executor

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.time.systemTimeService
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

abstract class XdUserJob(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserJob>("UserJob", TransientStoreContainer) {
        fun doInit(job: XdUserJob) {
            job.created = systemTimeService.now
        }
    }

    var name by xdStringProp()
    var created by xdLongProp()

    abstract fun getJob(): PersistentUserActionJob<*>?

    abstract fun generateName(): String

    /** Runs the job now, or right after the flush whose listener created it. */
    fun onCreate() {
        name = generateName()
        TransientStoreSession.current.runAfterFlush { getJob()?.run() }
    }
}

abstract class PersistentUserActionJob<T : XdUserJob>(val job: T) {
    abstract fun run()
}
