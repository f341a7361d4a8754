/*
 * Property-reference object for ChangesProcessor.enabled that casts the receiver to
 * ChangesProcessor and a set value to Boolean.
 */
package jetbrains.youtrack.integration.gap

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ChangesProcessorEnabledProperty : MutablePropertyReference1Impl(ChangesProcessor::class.java, "enabled", "getEnabled()Z", 0) {
    public override fun get(receiver: Any?): Any? {
        return (receiver as ChangesProcessor).enabled
    }

    public override fun set(receiver: Any?, value: Any?) {
        (receiver as ChangesProcessor).enabled = (value as Boolean)
    }
}
