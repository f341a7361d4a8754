/*
 * Defines a mutable property reference to the version string of a VCS change, casting the untyped
 * receiver to XdVcsChange.
 */
package jetbrains.youtrack.integration.service.vcs

import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object VcsChangesServiceVersionProperty :
    MutablePropertyReference1Impl(XdVcsChange::class.java, "version", "getVersion()Ljava/lang/String;", 0) {
    override operator fun get(receiver: Any?): Any? {
        return (receiver as XdVcsChange).version
    }

    /**
     * Null is accepted because the value is cast to a nullable String.
     */
    override operator fun set(receiver: Any?, value: Any?) {
        (receiver as XdVcsChange).version = value as String?
    }
}
