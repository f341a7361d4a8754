/*
 * A hand-built mutable property reference to the version of a VcsChange. The getter descriptor
 * gives the version as a String.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.integration.gap.vcs.VcsChange
import kotlin.jvm.internal.MutablePropertyReference1Impl

object VcsChangeRestDocVersionProperty : MutablePropertyReference1Impl(VcsChange::class.java, "version", "getVersion()Ljava/lang/String;", 0) {
    override fun get (`this`: Any?): Any? {
        return (`this` as VcsChange).version
    }

    /**
     * The value is cast to a non-null String, so null or a value of any other type throws instead
     * of being stored.
     */
    override fun set (`this`: Any?, value: Any?) {
        (`this` as VcsChange).version = value as String
    }
}
