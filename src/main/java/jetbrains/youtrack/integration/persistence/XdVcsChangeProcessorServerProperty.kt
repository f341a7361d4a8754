/*
 * Exposes the processor's server as a mutable property reference, casting each receiver to
 * XdVcsChangeProcessor.
 */
package jetbrains.youtrack.integration.persistence

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object XdVcsChangeProcessorServerProperty : MutablePropertyReference1Impl(XdVcsChangeProcessor::class.java, "server", "getServer()Ljetbrains/youtrack/integration/persistence/XdVcsServer;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as XdVcsChangeProcessor).server

    /**
     * A value that is not an XdVcsServer fails the cast.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdVcsChangeProcessor).server = value as XdVcsServer
    }
}
