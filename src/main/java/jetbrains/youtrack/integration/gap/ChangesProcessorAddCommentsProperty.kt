/*
 * Property-reference object for ChangesProcessor.addComments: get and set cast the receiver to
 * ChangesProcessor and the value to Boolean, so a wrong type fails with ClassCastException.
 */
package jetbrains.youtrack.integration.gap

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ChangesProcessorAddCommentsProperty : MutablePropertyReference1Impl(ChangesProcessor::class.java, "addComments", "getAddComments()Z", 0) {
    public override fun get(receiver: Any?): Any? {
        return (receiver as ChangesProcessor).addComments
    }

    public override fun set(receiver: Any?, value: Any?) {
        (receiver as ChangesProcessor).addComments = (value as Boolean)
    }
}
