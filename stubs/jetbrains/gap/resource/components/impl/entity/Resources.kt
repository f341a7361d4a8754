// Stand-in for the YouTrack host: root entity collection resources and what the REST layer does per request.
package jetbrains.gap.resource.components.impl.entity

import jetbrains.charisma.persistent.GapContext
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import kotlin.reflect.KClass

/**
 * A collection of entities at the root of a resource (e.g. a plugin resource of an issue).
 * The host calls [doApply] for POST (a payload without id creates, one with the element's id updates) and [doDelete] for DELETE.
 */
interface RootEntitySequenceResource<T : Entity> {
    val baseType: KClass<out T>

    fun getAll(): Sequence<T>

    /** Creates (payload without id) or updates (payload with id) an element from the payload. */
    fun doApply(entity: T): T {
        if (entity.getPayloadValue("id") == null) return doCreate(entity)
        val target = entity.find()
        target.updateFrom(entity)
        return target
    }

    /** Creates a stored entity of the payload's class and fills it from the payload. */
    fun doCreate(entity: T): T {
        val created = XodusDatabase.create(entity)
        created.updateFrom(entity)
        return created
    }

    fun doDelete(entity: T) {
        entity.delete()
    }

    /** May the current user read the collection? Throws otherwise. */
    fun assertAccess() {}

    /** May the current user change the collection? Throws otherwise. */
    fun assertUpdateAccess() {}

    /** May the current user delete [entity] (null: no such element)? Throws otherwise. */
    fun assertDeleteAccess(entity: T?) {}

    fun getElementResource(element: T): Any = RootSequenceElementResource(element, this)
}

/** One element of a [RootEntitySequenceResource]. */
open class RootSequenceElementResource<T : Entity>(val element: T, val parent: RootEntitySequenceResource<T>) {
    open fun get(): T = element
}

/** Runs a request as the host does: in a transaction, with a fresh gap context. */
fun <R> gapRequest(block: () -> R): R {
    return transactional { GapContext.within(block) }
}

/** GET /items: the accessible elements. */
fun <T : Entity> RootEntitySequenceResource<T>.restGetAll(): List<T> = gapRequest {
    assertAccess()
    getAll().filter { it.canAccess() }.toList()
}

/** POST /items: creates an element from [payload] (which must not carry an id). */
fun <T : Entity> RootEntitySequenceResource<T>.restCreate(payload: T): T = gapRequest {
    assertAccess()
    assertUpdateAccess()
    doApply(payload)
}

/** POST /items/{id}: updates the element from [payload] (given the element's id). */
fun <T : Entity> RootEntitySequenceResource<T>.restUpdate(id: String, payload: T): T = gapRequest {
    assertAccess()
    element(id)
    payload.setPayloadValue("id", id)
    assertUpdateAccess()
    doApply(payload)
}

/** DELETE /items/{id}. */
fun <T : Entity> RootEntitySequenceResource<T>.restDelete(id: String): Unit = gapRequest {
    assertAccess()
    val found = getAll().firstOrNull { it.id == id && it.canAccess() }
    assertUpdateAccess()
    assertDeleteAccess(found)
    if (found == null) throw NotFoundException("No element $id")
    if (!found.canDelete()) throw ForbiddenException("Deletion of ${found.javaClass.simpleName} $id is denied")
    doDelete(found)
}

private fun <T : Entity> RootEntitySequenceResource<T>.element(id: String): T {
    val found = getAll().firstOrNull { it.id == id } ?: throw NotFoundException("No element $id")
    if (!found.canAccess()) throw NotFoundException("No element $id")
    @Suppress("UNCHECKED_CAST")
    return when (val r = getElementResource(found)) {
        is RootSequenceElementResource<*> -> r.element as T
        else -> found
    }
}
