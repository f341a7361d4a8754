/*
 * Reads and writes VcsChange.state through Kotlin's mutable property reference interface, handling
 * the state as a byte.
 */
package jetbrains.youtrack.integration.gap.vcs

import kotlin.jvm.internal.MutablePropertyReference1Impl

// Mutable reference to VcsChange.state, used by VcsChange.updateFrom
internal object VcsChangeProvidedStateProperty : MutablePropertyReference1Impl(VcsChange::class.java, "state", "getState()B", 0) {
    /**
     * Any Number is accepted and narrowed with toByte, so out-of-range values wrap: 300 becomes
     * 44.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as VcsChange).state = (value as Number).toByte()
    }

    override fun get(receiver: Any?): Any? = (receiver as VcsChange).state
}
