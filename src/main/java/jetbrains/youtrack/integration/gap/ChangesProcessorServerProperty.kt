/*
 * Read-only property-reference object for ChangesProcessor.server; get returns the
 * subclass-provided server, which may be null.
 */
package jetbrains.youtrack.integration.gap

import kotlin.jvm.internal.PropertyReference1Impl

internal object ChangesProcessorServerProperty : PropertyReference1Impl(ChangesProcessor::class.java, "server", "getServer()Ljetbrains/youtrack/integration/gap/VcsServer;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as ChangesProcessor).server
    }
}
