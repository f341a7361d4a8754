// Stand-in for the YouTrack host: merging and deleting users and groups, with the plugins' handlers called by type.
package jetbrains.youtrack.api.user

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.spring.runtime.ServiceLocator

/** Moves what a plugin keeps of a user to the user that remains (merge) or to a successor (delete). */
interface UserMergeHandler {
    /** Handlers with a higher priority are called first. */
    val priority: Int
    fun userMerged(from: XdUser, into: XdUser)
    fun userDeleted(deleted: XdUser, successor: XdUser)
}

/** Moves what a plugin keeps of a group; [hasUsages] tells the host the group is still used. */
interface UserGroupMergeHandler {
    fun groupMerged(from: XdUserGroup, to: XdUserGroup)
    fun groupDeleted(deleted: XdUserGroup, successor: XdUserGroup)
    fun hasUsages(group: XdUserGroup): Boolean
}

/** The host's user administration: each operation calls every handler bean, then removes the user or group, in one transaction. */
object UserAdministration {
    private val userHandlers get() = ServiceLocator.getBeansOfType(UserMergeHandler::class.java).sortedByDescending { it.priority }
    private val groupHandlers get() = ServiceLocator.getBeansOfType(UserGroupMergeHandler::class.java)

    fun mergeUsers(from: XdUser, into: XdUser) = transactional {
        userHandlers.forEach { it.userMerged(from, into) }
        from.delete()
    }

    fun deleteUser(deleted: XdUser, successor: XdUser) = transactional {
        userHandlers.forEach { it.userDeleted(deleted, successor) }
        deleted.delete()
    }

    fun mergeGroups(from: XdUserGroup, into: XdUserGroup) = transactional {
        groupHandlers.forEach { it.groupMerged(from, into) }
        from.delete()
    }

    fun deleteGroup(deleted: XdUserGroup, successor: XdUserGroup) = transactional {
        groupHandlers.forEach { it.groupDeleted(deleted, successor) }
        deleted.delete()
    }

    /** Is the group used by any plugin (the host then asks before deleting it)? */
    fun groupHasUsages(group: XdUserGroup): Boolean = groupHandlers.any { it.hasUsages(group) }
}
