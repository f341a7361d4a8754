/*
 * A property reference built by hand for `VcsChange.author`, which `VcsChangeRestDocContent`
 * documents; `get` casts its receiver to `VcsChange` and reads the author.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.integration.gap.vcs.VcsChange
import kotlin.jvm.internal.PropertyReference1Impl

object VcsChangeRestDocAuthorProperty : PropertyReference1Impl(VcsChange::class.java, "author", "getAuthor()Ljetbrains/charisma/persistence/user/User;", 0) {
    override fun get (`this`: Any?): Any? {
        return (`this` as VcsChange).author
    }
}
