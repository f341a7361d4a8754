/*
 * A read-only property reference to the urls list of a VcsChange, whose getter returns a
 * java.util.List.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.integration.gap.vcs.VcsChange
import kotlin.jvm.internal.PropertyReference1Impl

object VcsChangeRestDocUrlsProperty : PropertyReference1Impl(VcsChange::class.java, "urls", "getUrls()Ljava/util/List;", 0) {
    override fun get (`this`: Any?): Any? {
        // The cast is unchecked, so any other receiver throws ClassCastException.
        return (`this` as VcsChange).urls
    }
}
