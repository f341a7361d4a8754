/*
 * A property reference built by hand for `ChangesProcessor.progress`: `get` casts its receiver to
 * `ChangesProcessor` and reads that property.
 */
package jetbrains.youtrack.integration.gap

import kotlin.jvm.internal.PropertyReference1Impl

internal object ChangesProcessorProgressProperty : PropertyReference1Impl(ChangesProcessor::class.java, "progress", "getProgress()Ljetbrains/youtrack/integration/gap/ChangesProcessorProgress;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as ChangesProcessor).progress
    }
}
