/*
 * Mutable property-reference object for ChangesProcessor.visibleForGroups. The set cast is
 * unchecked, so elements that are not UserGroup are not caught at assignment.
 */
package jetbrains.youtrack.integration.gap

import jetbrains.charisma.persistent.security.UserGroup

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ChangesProcessorVisibleForGroupsProperty : MutablePropertyReference1Impl(ChangesProcessor::class.java, "visibleForGroups", "getVisibleForGroups()Ljava/util/Collection;", 0) {
    public override fun get(receiver: Any?): Any? {
        return (receiver as ChangesProcessor).visibleForGroups
    }

    @Suppress("UNCHECKED_CAST")
    public override fun set(receiver: Any?, value: Any?) {
        (receiver as ChangesProcessor).visibleForGroups = (value as Collection<UserGroup>)
    }
}
