package jetbrains.youtrack.integration.gap

import jetbrains.charisma.persistent.security.UserGroup

// Copies the processor's visible groups, making sure each group is updated.
internal object ChangesProcessorVisibleForGroupsUpdate : (ChangesProcessor) -> Collection<UserGroup> {
    /**
     * Each group goes through UserGroup.updateNotNull.
     */
    override fun invoke(it: ChangesProcessor): Collection<UserGroup> {
        // Returns a fresh mutable list in the original order; an empty collection gives an empty
        // list.
        return it.visibleForGroups.map { group -> UserGroup.updateNotNull(group) }.toMutableList()
    }
}
