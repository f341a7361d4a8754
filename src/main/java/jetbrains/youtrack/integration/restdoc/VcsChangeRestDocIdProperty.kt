/*
 * A property reference built by hand for `VcsChange.id`, declared as returning `String`; `get`
 * casts its receiver to `VcsChange`.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.integration.gap.vcs.VcsChange
import kotlin.jvm.internal.PropertyReference1Impl

object VcsChangeRestDocIdProperty : PropertyReference1Impl(VcsChange::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get (`this`: Any?): Any? {
        return (`this` as VcsChange).id
    }
}
