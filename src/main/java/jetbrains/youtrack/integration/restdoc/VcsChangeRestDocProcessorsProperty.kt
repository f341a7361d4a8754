/*
 * A hand-built Kotlin property reference to the processors list of a VcsChange. The documentation
 * model can use it as a property; the string names its getter in JVM descriptor form.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.integration.gap.vcs.VcsChange
import kotlin.jvm.internal.PropertyReference1Impl

object VcsChangeRestDocProcessorsProperty : PropertyReference1Impl(VcsChange::class.java, "processors", "getProcessors()Ljava/util/List;", 0) {
    override fun get (`this`: Any?): Any? {
        // The cast is unchecked, so a receiver that is not a VcsChange throws ClassCastException.
        return (`this` as VcsChange).processors
    }
}
