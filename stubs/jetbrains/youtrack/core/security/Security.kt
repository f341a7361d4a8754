// Stand-in for the YouTrack host: the current principal and the permission rules.
package jetbrains.youtrack.core.security

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isNotEmpty
import jetbrains.youtrack.spring.runtime.ServiceLocator

class PrincipalManager {
    private val temporary = ThreadLocal.withInitial { ArrayDeque<XdUser>() }
    private val loggedIn = ThreadLocal<XdUser?>()

    /** Logs [user] in on this thread, as a request of that user would. */
    fun setLoggedInUser(user: XdUser?) = loggedIn.set(user)

    fun setTemporaryServerPrincipal(user: XdUser) = temporary.get().addLast(user)

    fun unsetTemporaryServerPrincipal() {
        temporary.get().removeLastOrNull()
    }

    val currentUser: XdUser? get() = temporary.get().lastOrNull() ?: loggedIn.get()
}

val principalManager: PrincipalManager get() = ServiceLocator.getBean("principalManager") as PrincipalManager

val loggedInUser: XdUser get() = principalManager.currentUser ?: throw IllegalStateException("No user is logged in")

/** Permissions: the ADMIN ones are global, the PROJECT ones are granted per project. */
enum class Permission { READ_PROJECT_BASIC, UPDATE_PROJECT, ADMIN_READ_APP, ADMIN_UPDATE_APP }

/** What is done to an entity. */
enum class Operation { READ, UPDATE }

/** The kinds of issue fields (private ones are seen and changed by the team only). */
enum class IssueFieldAccess { PRIVATE }

object Security {
    /** An admin can do anything; a member of one of the project's team groups can read and update the project. */
    fun canUpdate(user: XdUser, project: XdProject): Boolean =
        user.isAdmin || user.isService || user.isSystem || user.groups.intersect(project.team).isNotEmpty

    /** Reading a project: [canUpdate], or its team holds an all-users group. */
    fun canRead(user: XdUser, project: XdProject): Boolean =
        canUpdate(user, project) || project.team.asSequence().any { it.allUsersGroup }

    private fun isAppAdmin(user: XdUser): Boolean = user.isAdmin || user.isService || user.isSystem

    /** Whether [user] has [permission] in [project] (global permissions ignore the project). */
    fun hasPermission(user: XdUser, permission: Permission, project: XdProject): Boolean = when (permission) {
        Permission.ADMIN_READ_APP, Permission.ADMIN_UPDATE_APP -> isAppAdmin(user)
        Permission.READ_PROJECT_BASIC -> canRead(user, project)
        Permission.UPDATE_PROJECT -> canUpdate(user, project)
    }

    /** Whether [user] has [permission] globally, or in at least one project for a project permission. */
    fun hasPermission(user: XdUser, permission: Permission): Boolean = when (permission) {
        Permission.ADMIN_READ_APP, Permission.ADMIN_UPDATE_APP -> isAppAdmin(user)
        else -> isAppAdmin(user) || getProjects(user, permission, true).isNotEmpty()
    }

    /** The projects where [user] has [permission], archived ones only if [includeArchived]. */
    fun getProjects(user: XdUser, permission: Permission, includeArchived: Boolean = false): List<XdProject> =
        XdProject.all().asSequence().filter { (includeArchived || !it.archived) && hasPermission(user, permission, it) }.toList()

    /** [isAccessible] for the logged-in user. */
    fun isAccessible(entity: XdEntity, operation: Operation = Operation.READ): Boolean = isAccessible(loggedInUser, entity, operation)

    /**
     * The entity's project decides (a project, an issue's project,
     * or the project of the issue or project it links to as "issue"/"project"): reading needs [canRead], changing [canUpdate].
     * An entity without a project can be read by anyone and changed by admins.
     */
    fun isAccessible(user: XdUser, entity: XdEntity, operation: Operation): Boolean {
        val project = projectOf(entity)
        return when {
            project != null -> if (operation == Operation.READ) canRead(user, project) else canUpdate(user, project)
            operation == Operation.READ -> true
            else -> isAppAdmin(user)
        }
    }

    private fun projectOf(entity: XdEntity): XdProject? = when (entity) {
        is XdProject -> entity
        is XdIssue -> entity.project
        else -> (entity.entity.getLink("issue") ?: entity.entity.getLink("project"))?.let { projectOf(XdModel.toXd(it)) }
    }
}

val security: Security get() = Security
