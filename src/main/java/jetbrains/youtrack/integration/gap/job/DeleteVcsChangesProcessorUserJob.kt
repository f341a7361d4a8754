/*
 * Wraps an XdDeleteVcsChangesProcessorJob entity as a user job whose permission check defers to
 * the linked processor.
 */
package jetbrains.youtrack.integration.gap.job

import jetbrains.charisma.executor.UserJob
import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.integration.gap.ChangesProcessor
import jetbrains.youtrack.integration.persistence.job.XdDeleteVcsChangesProcessorJob

open class DeleteVcsChangesProcessorUserJob : UserJob() {
    override val xdEntity: XdDeleteVcsChangesProcessorJob by entityDelegate()

    var processor: ChangesProcessor? by directed(ChangesProcessor::class.java)

    /**
     * With no processor linked, the job is refused; otherwise canDelete decides.
     */
    override fun isOperationPermitted() = processor?.canDelete() ?: false
}
