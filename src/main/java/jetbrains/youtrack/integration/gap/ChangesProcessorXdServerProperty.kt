/*
 * Property-reference object for the server link on the stored XdVcsChangeProcessor, not on the
 * resource. Set casts to a non-null XdVcsServer, so a null value fails the cast instead of
 * clearing the link.
 */
package jetbrains.youtrack.integration.gap

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ChangesProcessorXdServerProperty : MutablePropertyReference1Impl(XdVcsChangeProcessor::class.java, "server", "getServer()Ljetbrains/youtrack/integration/persistence/XdVcsServer;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as XdVcsChangeProcessor).server
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdVcsChangeProcessor).server = (value as XdVcsServer)
    }
}
