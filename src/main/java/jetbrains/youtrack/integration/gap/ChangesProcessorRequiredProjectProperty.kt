/*
 * Mutable property-reference object for ChangesProcessor.project. Like
 * ChangesProcessorProjectProperty, it casts the value to a nullable Project, so null passes here.
 */
package jetbrains.youtrack.integration.gap

import jetbrains.charisma.persistent.Project

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ChangesProcessorRequiredProjectProperty : MutablePropertyReference1Impl(ChangesProcessor::class.java, "project", "getProject()Ljetbrains/charisma/persistent/Project;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as ChangesProcessor).project
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as ChangesProcessor).project = (value as Project?)
    }
}
