/*
 * A read-only property reference to the text of a VcsChange, whose getter returns a String.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.integration.gap.vcs.VcsChange
import kotlin.jvm.internal.PropertyReference1Impl

object VcsChangeRestDocTextProperty : PropertyReference1Impl(VcsChange::class.java, "text", "getText()Ljava/lang/String;", 0) {
    override fun get (`this`: Any?): Any? {
        // The cast is unchecked, so any other receiver throws ClassCastException.
        return (`this` as VcsChange).text
    }
}
