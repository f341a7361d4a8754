// Stand-in for the YouTrack host: the in-memory store with its one global session (change record, flush, revert).
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntityId

enum class EntityChangeType { ADD, UPDATE, REMOVE }

interface TransientChangesTracker {
    fun isNew(entity: Entity): Boolean
    fun isRemoved(entity: Entity): Boolean
}

class TransientEntityChange(
    val changesTracker: TransientChangesTracker,
    val transientEntity: TransientEntity,
    val changedProperties: Set<String>,
    val changedLinks: Set<String>,
    val changeType: EntityChangeType
) {
    val snapshotEntity: TransientEntity
        get() = if (changeType == EntityChangeType.REMOVE) transientEntity else SnapshotEntity(transientEntity)
}

/**
 * One global session over the in-memory store. It records what changed since the last flush:
 * new entities, removed entities and, per changed entity, the first old value of each property/blob/link.
 */
class TransientStoreSession private constructor() : TransientChangesTracker {
    companion object {
        /**
         * Every caller shares this single instance; in Xodus each transaction gets its own
         * transient session.
         */
        @JvmStatic
        val current = TransientStoreSession()
    }

    private val typeIds = LinkedHashMap<String, Int>()
    private val nextLocalId = HashMap<Int, Long>()
    private val byType = LinkedHashMap<String, LinkedHashMap<EntityId, TransientEntity>>()
    private val created = LinkedHashSet<TransientEntity>()
    private val removed = LinkedHashSet<TransientEntity>()
    private val olds = LinkedHashMap<TransientEntity, LinkedHashMap<String, Any?>>()
    private var untrackedDepth = 0
    internal var modCount = 0L
        private set

    fun typeId(type: String): Int = synchronized(typeIds) { typeIds.getOrPut(type) { typeIds.size } }

    fun newEntity(type: String): TransientEntity {
        val typeId = typeId(type)
        val localId = nextLocalId.getOrDefault(typeId, 0L)
        nextLocalId[typeId] = localId + 1
        val e = TransientEntity(type, PersistentEntityId(typeId, localId))
        byType.getOrPut(type) { LinkedHashMap() }[e.id] = e
        if (untrackedDepth == 0) created.add(e)
        e.modCount = ++modCount
        return e
    }

    /** An entity that is not stored (used to construct probe wrappers). */
    fun detachedEntity(type: String): TransientEntity = TransientEntity(type, PersistentEntityId(-1, -1), true)

    /** Runs [block] without recording changes: what it does is kept as if already flushed. */
    fun <T> untracked(block: () -> T): T {
        untrackedDepth++
        try { return block() } finally { untrackedDepth-- }
    }

    fun byId(id: EntityId): TransientEntity? {
        val type = typeIds.entries.firstOrNull { it.value == id.typeId }?.key ?: return null
        return byType[type]?.get(id)
    }

    fun resolve(entity: Entity): TransientEntity = when (entity) {
        is SnapshotEntity -> entity.live
        is TransientEntity -> entity
        else -> byId(entity.id) ?: throw IllegalArgumentException("Unknown entity ${entity.id}")
    }

    fun allOfType(type: String): Sequence<TransientEntity> = byType[type]?.values?.toList()?.asSequence() ?: emptySequence()
    fun entityTypes(): Set<String> = byType.keys

    override fun isNew(entity: Entity): Boolean = entity is TransientEntity && created.contains(entity.live)
    override fun isRemoved(entity: Entity): Boolean = entity is TransientEntity && entity.live.removed

    fun hasChanges(): Boolean = created.isNotEmpty() || removed.isNotEmpty() || olds.isNotEmpty()
    fun hasChanges(entity: TransientEntity): Boolean = changedNames(entity.live).isNotEmpty() || isNew(entity)
    fun hasChanges(entity: TransientEntity, name: String): Boolean = changedNames(entity.live).contains(name)

    /** Names of properties, blobs and links whose value differs from the one at the last flush. */
    fun changedNames(entity: TransientEntity): Set<String> {
        val o = olds[entity] ?: return emptySet()
        return o.filter { (key, old) -> old != currentValue(entity, key) }.keys.map { it.substring(2) }.toSet()
    }

    fun changedKinds(entity: TransientEntity, kind: String): Set<String> {
        val o = olds[entity] ?: return emptySet()
        return o.filter { (key, old) -> key.startsWith("$kind:") && old != currentValue(entity, key) }.keys.map { it.substring(2) }.toSet()
    }

    internal fun oldValues(entity: TransientEntity): Map<String, Any?>? = olds[entity]

    private fun currentValue(e: TransientEntity, key: String): Any? {
        val name = key.substring(2)
        return when (key[0]) {
            'p' -> e.props[name]
            'b' -> e.blobs[name]
            else -> e.links[name]?.toList() ?: emptyList<TransientEntity>()
        }
    }

    internal fun beforeChange(e: TransientEntity, kind: String, name: String) {
        if (e.detached) throw UnsupportedOperationException("Entity $e is not stored")
        e.modCount = ++modCount
        if (untrackedDepth > 0) return
        val key = "$kind:$name"
        val map = olds.getOrPut(e) { LinkedHashMap() }
        if (!map.containsKey(key)) map[key] = currentValue(e, key)
    }

    internal fun delete(e: TransientEntity): Boolean {
        if (e.detached || e.removed) return false
        e.removed = true
        e.modCount = ++modCount
        byType[e.type]?.remove(e.id)
        if (untrackedDepth == 0) removed.add(e)
        return true
    }

    val createdEntities: List<TransientEntity> get() = created.toList()
    val removedEntities: List<TransientEntity> get() = removed.toList()
    val changedEntities: List<TransientEntity> get() = olds.keys.filter { !it.removed && changedNames(it).isNotEmpty() }

    /** The changes since the last flush, as the event machinery sees them. */
    fun getTransientChanges(): List<TransientEntityChange> {
        val result = mutableListOf<TransientEntityChange>()
        for (e in created) if (!e.removed) result += TransientEntityChange(this, e, changedKinds(e, "p") + changedKinds(e, "b"), changedKinds(e, "l"), EntityChangeType.ADD)
        for (e in changedEntities) if (e !in created) result += TransientEntityChange(this, e, changedKinds(e, "p") + changedKinds(e, "b"), changedKinds(e, "l"), EntityChangeType.UPDATE)
        for (e in removed) if (e !in created) result += TransientEntityChange(this, e, emptySet(), emptySet(), EntityChangeType.REMOVE)
        return result
    }

    private var flushing = false
    private val afterFlush = mutableListOf<() -> Unit>()

    /** Runs [action] now or, when called during a flush (by a listener), right after that flush. */
    fun runAfterFlush(action: () -> Unit) = if (flushing) afterFlush.add(action).let {} else action()

    /** Runs beforeFlush, constraints and listeners (see kotlinx.dnq), then forgets the change record. */
    fun flush() {
        flushing = true
        try {
            kotlinx.dnq.XdFlush.flush(this)
            // forget only drops the change record and the data stays in memory, whereas Xodus's
            // flush also saves the changes to the persistent store.
            forget()
        } catch (e: Throwable) {
            afterFlush.clear()
            throw e
        } finally {
            flushing = false
        }
        while (afterFlush.isNotEmpty()) afterFlush.removeAt(0)()
    }

    internal fun forget() {
        created.clear()
        removed.clear()
        olds.clear()
    }

    /** Undoes everything since the last flush. */
    fun revert() {
        for ((e, map) in olds) {
            for ((key, old) in map) {
                val name = key.substring(2)
                when (key[0]) {
                    'p' -> if (old == null) e.props.remove(name) else e.props[name] = old as Comparable<*>
                    'b' -> if (old == null) e.blobs.remove(name) else e.blobs[name] = old as String
                    else -> {
                        @Suppress("UNCHECKED_CAST")
                        val list = old as List<TransientEntity>
                        if (list.isEmpty()) e.links.remove(name) else e.links[name] = LinkedHashSet(list)
                    }
                }
            }
        }
        for (e in removed) if (e !in created) {
            e.removed = false
            byType.getOrPut(e.type) { LinkedHashMap() }[e.id] = e
        }
        for (e in created) {
            e.removed = true
            byType[e.type]?.remove(e.id)
        }
        modCount++
        forget()
    }
}
