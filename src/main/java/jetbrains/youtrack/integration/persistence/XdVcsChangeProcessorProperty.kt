/*
 * A reflective mutable property reference to XdVcsChange.processor, so code expecting a property
 * object can read and write a change's processor. Both get and set cast the receiver to
 * XdVcsChange, so any other receiver throws ClassCastException.
 */
package jetbrains.youtrack.integration.persistence

import kotlin.jvm.internal.MutablePropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal object XdVcsChangeProcessorProperty : MutablePropertyReference1() {
    override fun get(receiver: Any?) = (receiver as XdVcsChange).processor
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdVcsChange).processor = value as XdVcsChangeProcessor
    }

    override fun getName(): String {
        return "processor"
    }

    override fun getSignature(): String {
        // JVM getter signature that has to match the getter name and return type of
        // XdVcsChange.processor.
        return "getProcessor()Ljetbrains/youtrack/integration/persistence/XdVcsChangeProcessor;"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(XdVcsChange::class.java)
    }
}
