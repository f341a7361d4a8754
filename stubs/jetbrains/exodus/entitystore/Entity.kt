// Stand-in for the YouTrack host: Xodus entity API (entities, ids, the persistent-store facade, the listener multiplexer).
package jetbrains.exodus.entitystore

import jetbrains.exodus.database.TransientStoreSession

interface EntityId : Comparable<EntityId> {
    val typeId: Int
    val localId: Long
    override fun compareTo(other: EntityId): Int =
        compareValuesBy(this, other, { it.typeId }, { it.localId })
}

class PersistentEntityId(override val typeId: Int, override val localId: Long) : EntityId {
    override fun equals(other: Any?) = other is EntityId && other.typeId == typeId && other.localId == localId
    override fun hashCode() = typeId * 31 + localId.hashCode()
    override fun toString() = "$typeId-$localId"
}

interface Entity : Comparable<Entity> {
    val type: String
    val id: EntityId
    fun toIdString(): String = id.toString()

    fun getProperty(propertyName: String): Comparable<*>?
    fun setProperty(propertyName: String, value: Comparable<*>): Boolean
    fun deleteProperty(propertyName: String): Boolean
    fun getPropertyNames(): List<String>

    fun getBlobString(blobName: String): String?
    fun setBlobString(blobName: String, blobString: String): Boolean
    fun deleteBlob(blobName: String): Boolean
    fun getBlobNames(): List<String>

    fun getLink(linkName: String): Entity?
    fun setLink(linkName: String, target: Entity?): Boolean
    fun addLink(linkName: String, target: Entity): Boolean
    fun deleteLink(linkName: String, target: Entity): Boolean
    fun deleteLinks(linkName: String)
    fun getLinks(linkName: String): Iterable<Entity>
    fun getLinkNames(): List<String>

    fun delete(): Boolean

    override fun compareTo(other: Entity): Int = id.compareTo(other.id)
}

/** An entity looked up by id in the in-memory store; all calls go to the stored entity. */
class PersistentEntity(val store: PersistentEntityStoreImpl, override val id: PersistentEntityId) :
    Entity by (TransientStoreSession.current.byId(id) ?: throw IllegalArgumentException("No entity $id")) {
    /**
     * The delegate is looked up once, at construction, and an unknown id throws
     * IllegalArgumentException; Xodus's PersistentEntity only keeps the store and id.
     */
    override fun toIdString(): String = id.toString()
    override fun compareTo(other: Entity): Int = id.compareTo(other.id)
    override fun equals(other: Any?) = other is Entity && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = id.toString()
}

interface StoreTransaction {
    fun getAll(entityType: String): Iterable<Entity>
}

/** Facade over the same in-memory store the transient session uses. */
open class PersistentEntityStoreImpl {
    private val txn = object : StoreTransaction {
        override fun getAll(entityType: String): Iterable<Entity> = TransientStoreSession.current.allOfType(entityType).toList()
    }

    fun getEntityTypeId(entityType: String): Int = TransientStoreSession.current.typeId(entityType)

    fun <T> computeInReadonlyTransaction(block: (StoreTransaction) -> T): T = block(txn)

    fun executeInExclusiveTransaction(block: (StoreTransaction) -> Unit) {
        val session = TransientStoreSession.current
        try {
            block(txn)
            // Flushes the one global session, so every change recorded since the last flush goes
            // out, including ones made before the block, and a failure reverts them all; Xodus
            // commits or aborts only this transaction's own changes.
            session.flush()
        } catch (e: Throwable) {
            session.revert()
            throw e
        }
    }
}

/** Registry of entity listeners; all instances share one listener list. */
open class TransientChangesMultiplexer {
    companion object {
        val listeners = mutableListOf<Pair<kotlinx.dnq.XdEntityType<*>, kotlinx.dnq.listener.XdEntityListener<*>>>()
    }

    fun registerListener(type: kotlinx.dnq.XdEntityType<*>, listener: kotlinx.dnq.listener.XdEntityListener<*>) {
        synchronized(listeners) { listeners.add(type to listener) }
    }

}

