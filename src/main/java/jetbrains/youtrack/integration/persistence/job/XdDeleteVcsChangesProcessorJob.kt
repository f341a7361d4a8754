/*
 * Deletes one VCS change processor as a background user job kept in the transient store. When the
 * job runs, it detaches the processor from the VCS changes that list it, deletes the pull requests
 * that point to it, and then deletes the processor itself, all inside one silent transactional
 * action.
 */
package jetbrains.youtrack.integration.persistence.job

import jetbrains.charisma.executor.SilentTransactionalUserActionJob
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.executor.PersistentUserActionJob
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdLink0_1
import mu.KLoggable
import mu.KLogger

class XdDeleteVcsChangesProcessorJob(entity: Entity) : XdUserJob(entity) {
    companion object : XdNaturalEntityType<XdDeleteVcsChangesProcessorJob>("DeleteVcsChangesProcessorJob", TransientStoreContainer), KLoggable {
        override val logger: KLogger = logger()

        /**
         * Runs the base job setup on the new entity before the caller's block, so whatever the
         * block sets is applied after that setup.
         */
        override fun new(init: XdDeleteVcsChangesProcessorJob.() -> Unit): XdDeleteVcsChangesProcessorJob {
            return super.new {
                XdUserJob.doInit(this)
                init()
            }
        }
    }

    var project by xdLink0_1(XdProject, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * Deleting the processor elsewhere clears this link instead of deleting the job, so the job
     * then finds null and returns without doing anything.
     */
    var processor by xdLink0_1(XdVcsChangeProcessor, onTargetDelete = OnDeletePolicy.CLEAR)

    override fun getJob(): PersistentUserActionJob<*> {
        return SilentTransactionalUserActionJob(this) { _ ->
            val proc = processor ?: return@SilentTransactionalUserActionJob
            // The identifier is read while the processor still exists, because it is only used in
            // the log line after the processor has been deleted. If the log prefix throws, the
            // entity id is used instead.
            val id = try {
                proc.logPrefix
            } catch (ignore: Throwable) {
                proc.xdId // fall back to the entity id when the log prefix can't be read
            }
            // Matching changes are kept; only their link to this processor is removed.
            XdVcsChange.filter { it.processors contains proc }
                    .processInBatchesReducingSequence("Removing processor from changes %d") {
                        it.processors.remove(proc)
                    }
            // Unlike changes, pull requests tied to this processor are deleted outright.
            XdPullRequest.filter { it.processor eq proc }
                    .processInBatchesReducingSequence("Removing processor from pullRequests %d") {
                        it.delete()
                    }
            // Runs last, after the steps above have removed the links from changes and deleted the
            // pull requests, so none of them still refers to a deleted processor.
            proc.delete()
            logger.info("Processor is removed $id")
        }
    }

    override fun generateName(): String = "Delete VCS changes processor ${processor?.logPrefix}"
}
