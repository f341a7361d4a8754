// Stand-in for the YouTrack host: resolving payloads to stored entities, enum entities, applyLink and toKt.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.checkUpdate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.storedOf
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEnumEntity
import javax.ws.rs.NotFoundException
import kotlin.reflect.KMutableProperty1

/** The bound entity this payload names (by id, or by name for enum entities); a bound entity is itself. */
@Suppress("UNCHECKED_CAST")
fun <T : Entity> T.find(): T {
    if (!isPayload || this !is DatabaseEntity) return this
    return XodusDatabase.wrap(javaClass, storedOf(this)) as T
}

/** [find], then 404 unless the current user can access the entity. */
fun <T : Entity> T.findSecured(): T {
    val found = find()
    if (!found.canAccess()) throw NotFoundException("${javaClass.simpleName} ${found.id} is not found")
    return found
}

/** This stored entity as a bound REST entity of the class registered for its type. */
fun XdEntity.toKt(): DatabaseEntity = XodusDatabase.wrapXd(this)

/** Sets the link [prop] to the stored entity the payload [that] names, when it was sent. */
@Suppress("UNCHECKED_CAST")
fun <E : Entity, V : Entity?> E.applyLink(that: Entity, prop: KMutableProperty1<E, V>) {
    if (!that.provides(prop)) return
    checkUpdate(prop)
    val value = prop.get(that as E)
    prop.set(this, value?.find() as V)
}

/** A REST entity over an enum entity (XdEnumEntity); its id is the constant's name. */
abstract class EnumXdEntity : DatabaseEntity() {
    open val name: String? get() = (xdEntity as? XdEnumEntity)?.name ?: getPayloadValue("name") as String?
}
