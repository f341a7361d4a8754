/*
 * Read-only property-reference object for ChangesProcessorProgress.running: only get exists, and
 * it casts the receiver.
 */
package jetbrains.youtrack.integration.gap

import kotlin.jvm.internal.PropertyReference1Impl

internal object ChangesProcessorProgressRunningProperty : PropertyReference1Impl(ChangesProcessorProgress::class.java, "running", "getRunning()Z", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as ChangesProcessorProgress).running
    }
}
