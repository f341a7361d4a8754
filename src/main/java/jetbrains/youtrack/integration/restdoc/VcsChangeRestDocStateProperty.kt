/*
 * A hand-built mutable property reference to the state of a VcsChange. The descriptor getState()B
 * marks the state as a byte.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.integration.gap.vcs.VcsChange
import kotlin.jvm.internal.MutablePropertyReference1Impl

object VcsChangeRestDocStateProperty : MutablePropertyReference1Impl(VcsChange::class.java, "state", "getState()B", 0) {
    override fun get (`this`: Any?): Any? {
        return (`this` as VcsChange).state
    }

    /**
     * Any Number is accepted and narrowed with toByte, so an Int 2 from a JSON body stays 2 and
     * 258 wraps to 2. A non-Number value throws ClassCastException.
     */
    override fun set (`this`: Any?, value: Any?) {
        (`this` as VcsChange).state = (value as Number).toByte()
    }
}
