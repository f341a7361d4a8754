// Stand-in for the YouTrack host: in-memory transient entity (properties, blobs, links) and its read-only snapshot.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId

/**
 * Unlike Xodus DNQ, where TransientEntity is an interface that the transient store implements,
 * this stub is an open class. It keeps properties, blobs and links in its own insertion-ordered
 * maps, and it tells the current TransientStoreSession about each change before making it.
 */
open class TransientEntity internal constructor(
    override val type: String,
    override val id: EntityId,
    internal val detached: Boolean = false
) : Entity {
    internal val props = LinkedHashMap<String, Comparable<*>>()
    internal val blobs = LinkedHashMap<String, String>()
    internal val links = LinkedHashMap<String, LinkedHashSet<TransientEntity>>()
    internal var removed = false
    internal var modCount = 0L

    private val session get() = TransientStoreSession.current

    open val isNew: Boolean get() = session.isNew(this)
    open val isRemoved: Boolean get() = removed
    open fun hasChanges(): Boolean = session.hasChanges(this)
    open fun hasChanges(property: String): Boolean = session.hasChanges(this, property)
    /** The live entity (for a snapshot: the entity it was taken of). */
    open val live: TransientEntity get() = this

    override fun getProperty(propertyName: String): Comparable<*>? = props[propertyName]
    override fun setProperty(propertyName: String, value: Comparable<*>): Boolean {
        if (props[propertyName] == value) return false
        session.beforeChange(this, "p", propertyName)
        props[propertyName] = value
        return true
    }
    override fun deleteProperty(propertyName: String): Boolean {
        if (!props.containsKey(propertyName)) return false
        session.beforeChange(this, "p", propertyName)
        props.remove(propertyName)
        return true
    }
    override fun getPropertyNames(): List<String> = props.keys.toList()

    override fun getBlobString(blobName: String): String? = blobs[blobName]
    override fun setBlobString(blobName: String, blobString: String): Boolean {
        if (blobs[blobName] == blobString) return false
        session.beforeChange(this, "b", blobName)
        blobs[blobName] = blobString
        return true
    }
    override fun deleteBlob(blobName: String): Boolean {
        if (!blobs.containsKey(blobName)) return false
        session.beforeChange(this, "b", blobName)
        blobs.remove(blobName)
        return true
    }
    override fun getBlobNames(): List<String> = blobs.keys.toList()

    override fun getLink(linkName: String): Entity? = links[linkName]?.firstOrNull()
    override fun setLink(linkName: String, target: Entity?): Boolean {
        val t = target?.let { session.resolve(it) }
        val current = links[linkName]
        if (t == null && current.isNullOrEmpty()) return false
        if (t != null && current != null && current.size == 1 && current.first() == t) return false
        session.beforeChange(this, "l", linkName)
        if (t == null) links.remove(linkName) else links[linkName] = linkedSetOf(t)
        return true
    }
    override fun addLink(linkName: String, target: Entity): Boolean {
        val t = session.resolve(target)
        if (links[linkName]?.contains(t) == true) return false
        session.beforeChange(this, "l", linkName)
        links.getOrPut(linkName) { LinkedHashSet() }.add(t)
        return true
    }
    override fun deleteLink(linkName: String, target: Entity): Boolean {
        val set = links[linkName] ?: return false
        val t = session.resolve(target)
        if (!set.contains(t)) return false
        session.beforeChange(this, "l", linkName)
        set.remove(t)
        if (set.isEmpty()) links.remove(linkName)
        return true
    }
    override fun deleteLinks(linkName: String) {
        if (links[linkName].isNullOrEmpty()) return
        session.beforeChange(this, "l", linkName)
        links.remove(linkName)
    }
    override fun getLinks(linkName: String): Iterable<Entity> = links[linkName]?.toList() ?: emptyList()
    override fun getLinkNames(): List<String> = links.keys.toList()

    override fun delete(): Boolean = session.delete(this)

    override fun equals(other: Any?) = other is Entity && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = "$type[$id]"
}

/** Read-only view of an entity as it was at the last flush. */
class SnapshotEntity internal constructor(override val live: TransientEntity) : TransientEntity(live.type, live.id, true) {
    private val session get() = TransientStoreSession.current
    private fun <V> old(kind: String, name: String, current: V): V {
        val olds = session.oldValues(live) ?: return current
        val key = "$kind:$name"
        @Suppress("UNCHECKED_CAST")
        return if (olds.containsKey(key)) olds[key] as V else current
    }

    override val isNew: Boolean get() = live.isNew
    override val isRemoved: Boolean get() = live.isRemoved
    override fun hasChanges(): Boolean = live.hasChanges()
    override fun hasChanges(property: String): Boolean = live.hasChanges(property)
    override fun getProperty(propertyName: String): Comparable<*>? = old("p", propertyName, live.getProperty(propertyName))
    override fun getBlobString(blobName: String): String? = old("b", blobName, live.getBlobString(blobName))
    override fun getLinks(linkName: String): Iterable<Entity> =
        old<List<Entity>?>("l", linkName, null) ?: live.getLinks(linkName)
    override fun getLink(linkName: String): Entity? = getLinks(linkName).firstOrNull()
    override fun getPropertyNames(): List<String> = live.getPropertyNames()
    override fun getLinkNames(): List<String> = live.getLinkNames()
    override fun getBlobNames(): List<String> = live.getBlobNames()

    private fun readOnly(): Nothing = throw UnsupportedOperationException("Snapshot of $live is read-only")
    override fun setProperty(propertyName: String, value: Comparable<*>): Boolean = readOnly()
    override fun deleteProperty(propertyName: String): Boolean = readOnly()
    override fun setBlobString(blobName: String, blobString: String): Boolean = readOnly()
    override fun deleteBlob(blobName: String): Boolean = readOnly()
    override fun setLink(linkName: String, target: Entity?): Boolean = readOnly()
    override fun addLink(linkName: String, target: Entity): Boolean = readOnly()
    override fun deleteLink(linkName: String, target: Entity): Boolean = readOnly()
    override fun deleteLinks(linkName: String) = readOnly()
    override fun delete(): Boolean = readOnly()
}
