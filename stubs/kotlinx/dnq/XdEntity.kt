// Stand-in for the YouTrack host: Xodus-DNQ entity wrappers (XdEntity, XdEnumEntity).
package kotlinx.dnq

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId

open class XdEntity(val entity: Entity) {
    val xdId: String get() = entity.toIdString()
    val entityId: EntityId get() = entity.id
    val isNew: Boolean get() = TransientStoreSession.current.isNew(entity)
    val isRemoved: Boolean get() = TransientStoreSession.current.isRemoved(entity)

    open fun delete() {
        entity.delete()
    }

    /** Called at flush for new and changed entities; may change or delete entities. */
    open fun beforeFlush() {}

    /** Called by `new` before the init block. */
    open fun constructor() {}

    override fun equals(other: Any?) = other is XdEntity && other.entity.id == entity.id
    override fun hashCode() = entity.id.hashCode()
    override fun toString() = "${javaClass.simpleName}(${entity.toIdString()})"
}

open class XdEnumEntity(entity: Entity) : XdEntity(entity) {
    /** The constant's name. */
    val name: String get() = entity.getProperty(ENUM_CONST_NAME_FIELD) as String

    companion object {
        const val ENUM_CONST_NAME_FIELD = "name"
    }
}

/** Thrown when a required property or link is read but has no value. */
class RequiredPropertyUndefinedException(entity: Entity, property: String) :
    IllegalStateException("Required field [$property] of $entity is undefined")
