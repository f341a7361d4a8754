/*
 * Exposes the version property of XdVcsChange as a mutable property reference, whose getter and
 * setter cast the untyped receiver.
 */
package jetbrains.youtrack.integration.workflow

import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object VcsMethodsLowercaseVersionProperty : MutablePropertyReference1Impl(XdVcsChange::class.java, "version", "getVersion()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as XdVcsChange).version
    /**
     * The value is cast to a nullable String, so null can be stored as the version.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as XdVcsChange).version = value as String?
    }
}
