// Stand-in for the YouTrack host: REST entities of projects and issues, project plugins and the per-request gap context.
package jetbrains.charisma.persistent

import jetbrains.gap.resource.metadata.string
import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import javax.ws.rs.ForbiddenException
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

open class Project : DatabaseEntity() {
    override val xdEntity: XdProject by entityDelegate()

    val shortName: String? by string()

    override fun isAccessible(): Boolean = security.hasPermission(loggedInUser, Permission.READ_PROJECT_BASIC, xdEntity)

    override fun canUpdate(): Boolean = security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT, xdEntity)

    /** May the current user change the project's settings (its integrations among them)? */
    fun canUpdateSettings(): Boolean = canUpdate()

    fun assertUpdateSettingsAccess() {
        if (!canUpdateSettings()) throw ForbiddenException("No permission to update the settings of project $shortName")
    }
}

open class Issue : DatabaseEntity() {
    override val xdEntity: XdIssue by entityDelegate()

    val project: Project? by directed(Project::class.java)

    override fun isAccessible(): Boolean = security.isAccessible(xdEntity)

    override fun canUpdate(): Boolean = security.isAccessible(xdEntity, Operation.UPDATE)
}

/** A part of a project's REST representation that a plugin adds (marker). */
interface ProjectPlugin

/** Adds the plugin part named [getName] to projects. */
interface ProjectPluginExtension {
    fun getName(): String
    fun get(resource: Project): ProjectPlugin
}

/** An entity whose changes the host tracks in the transaction (marker). */
interface TransactionTracking

/** Values kept for the length of one REST request (the host opens the context per request). */
object GapContext {
    private val current = ThreadLocal<MutableMap<Any, Any?>?>()

    /** Runs [block] in a fresh context unless one is open. */
    fun <R> within(block: () -> R): R {
        if (current.get() != null) return block()
        current.set(HashMap())
        try {
            return block()
        } finally {
            current.remove()
        }
    }

    /** The value kept under [key], made by [init] at first use; outside a request nothing is kept. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getOrPut(key: Any, init: () -> T): T {
        val map = current.get() ?: return init()
        return map.getOrPut(key, init) as T
    }
}

/** A value kept per request under [key]. */
fun <T> gapContextLazy(key: Any, init: () -> T): ReadOnlyProperty<Any?, T> =
    ReadOnlyProperty { _: Any?, _: KProperty<*> -> GapContext.getOrPut(key, init) }
