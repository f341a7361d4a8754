/*
 * Mutable property-reference object for ChangesProcessor.relatedProjects. The set cast is
 * unchecked, so only the collection type is verified, not its elements.
 */
package jetbrains.youtrack.integration.gap

import jetbrains.charisma.persistent.Project

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ChangesProcessorRelatedProjectsProperty : MutablePropertyReference1Impl(ChangesProcessor::class.java, "relatedProjects", "getRelatedProjects()Ljava/util/Collection;", 0) {
    public override fun get(receiver: Any?): Any? {
        return (receiver as ChangesProcessor).relatedProjects
    }

    @Suppress("UNCHECKED_CAST")
    public override fun set(receiver: Any?, value: Any?) {
        (receiver as ChangesProcessor).relatedProjects = (value as Collection<Project>)
    }
}
