// Stand-in for the YouTrack host: link delegates of REST entities (to-one, to-many, enum, virtual).
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.EntityProperty
import jetbrains.gap.resource.payloadOf
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XdStore
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdQuery
import javax.ws.rs.BadRequestException
import javax.ws.rs.NotFoundException
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.jvmErasure
import jetbrains.exodus.entitystore.Entity as StoredEntity

private fun owner(thisRef: Entity): DatabaseEntity =
    thisRef as? DatabaseEntity ?: throw IllegalStateException("${thisRef.javaClass.simpleName} is not a database entity")

/** The stored entity a linked value stands for: a bound entity, a payload with an id, or an enum payload with a name. */
internal fun storedOf(value: Entity): StoredEntity {
    val db = value as? DatabaseEntity ?: throw BadRequestException("${value.javaClass.simpleName} cannot be linked")
    if (!db.isPayload || db.getPayloadValue("id") != null) return db.entity
    val name = db.getPayloadValue("name") as String?
    val xdClass = XodusDatabase.xdClassOf(db.javaClass)
    if (name != null && xdClass != null && XdEnumEntity::class.java.isAssignableFrom(xdClass)) {
        val type = XdModel.entityTypes.firstOrNull { it.entityClass == xdClass }
        val found = type?.entities()?.firstOrNull { it.getProperty(XdEnumEntity.ENUM_CONST_NAME_FIELD) == name }
        if (found != null) return found
        throw NotFoundException("No ${xdClass.simpleName} named $name")
    }
    throw BadRequestException("A linked ${value.javaClass.simpleName} needs an id")
}

@Suppress("UNCHECKED_CAST")
private fun <T> convertLinked(raw: Any?, cls: Class<T>): T? = when (raw) {
    null -> null
    is Map<*, *> -> payloadOf(cls as Class<out Entity>).also { p -> raw.forEach { (k, v) -> p.setPayloadValue(k as String, v) } } as T
    else -> raw as T
}

/** A to-one link, read as [cls] (null: the property's type). */
class LinkProperty<T>(private val cls: Class<T>?) : EntityProperty<T?>() {
    @Suppress("UNCHECKED_CAST")
    private fun cls(property: KProperty<*>): Class<T> = cls ?: property.returnType.jvmErasure.java as Class<T>

    override fun default(property: KProperty<*>): T? = null
    override fun convert(raw: Any?, property: KProperty<*>): T? = convertLinked(raw, cls(property))

    override fun read(thisRef: Entity, property: KProperty<*>): T? =
        XdStore.link(owner(thisRef).entity, name(property))?.let { XodusDatabase.wrap(cls(property), it) }

    override fun write(thisRef: Entity, property: KProperty<*>, value: T?) =
        XdStore.setLink(owner(thisRef).xdEntity, name(property), (value as Entity?)?.let { storedOf(it) })
}

/** A live view of linked entities; adding or removing an element changes the links. */
abstract class LinkedCollection<T> : AbstractMutableCollection<T>() {
    protected abstract fun current(): List<T>
    protected abstract fun link(value: T)
    protected abstract fun unlink(value: T)

    override val size: Int get() = current().size

    /** Elements are the same when they stand for the same stored entity. */
    private fun key(value: T): Any? = (value as? Entity)?.let { runCatching { storedOf(it).id }.getOrNull() } ?: value

    override fun contains(element: T): Boolean = key(element).let { k -> current().any { key(it) == k } }

    override fun add(element: T): Boolean {
        if (contains(element)) return false
        link(element)
        return true
    }

    override fun remove(element: T): Boolean {
        if (!contains(element)) return false
        unlink(element)
        return true
    }

    override fun iterator(): MutableIterator<T> = object : MutableIterator<T> {
        private val items = current()
        private var index = 0
        override fun hasNext() = index < items.size
        override fun next(): T = items[index++]
        override fun remove() = unlink(items[index - 1])
    }
}

/** A to-many link, read as a live collection of [cls]. */
class ManyLinkProperty<T>(private val cls: Class<T>?) : EntityProperty<Collection<T>>() {
    @Suppress("UNCHECKED_CAST")
    private fun cls(property: KProperty<*>): Class<T> =
        cls ?: property.returnType.arguments.first().type!!.jvmErasure.java as Class<T>

    override fun default(property: KProperty<*>): Collection<T> = emptyList()
    override fun convert(raw: Any?, property: KProperty<*>): Collection<T> =
        (raw as Collection<*>?)?.mapNotNull { convertLinked(it, cls(property)) } ?: emptyList()

    override fun read(thisRef: Entity, property: KProperty<*>): Collection<T> {
        val owner = owner(thisRef)
        val name = name(property)
        val cls = cls(property)
        return object : LinkedCollection<T>() {
            override fun current() = XdStore.links(owner.entity, name).map { XodusDatabase.wrap(cls, it) }
            override fun link(value: T) = XdStore.addLink(owner.xdEntity, name, storedOf(value as Entity))
            override fun unlink(value: T) = XdStore.removeLink(owner.xdEntity, name, storedOf(value as Entity))
        }
    }

    override fun write(thisRef: Entity, property: KProperty<*>, value: Collection<T>) {
        val owner = owner(thisRef)
        val name = name(property)
        val wanted = value.map { storedOf(it as Entity) }
        val wantedIds = wanted.map { it.id }.toSet()
        XdStore.links(owner.entity, name).filter { it.id !in wantedIds }.forEach { XdStore.removeLink(owner.xdEntity, name, it) }
        val present = XdStore.links(owner.entity, name).map { it.id }.toSet()
        wanted.filter { it.id !in present }.forEach { XdStore.addLink(owner.xdEntity, name, it) }
    }
}

/**
 * The entities of the type named by [by] (default: the Xd type [cls] serves) whose link [linkName] points to this entity,
 * read as a live collection of [cls]; adding an element points its link here, removing one clears it.
 */
class VirtualLinkProperty<T>(private val cls: Class<T>, private val linkName: String) : EntityProperty<Collection<T>>() {
    override fun default(property: KProperty<*>): Collection<T> = emptyList()
    override fun convert(raw: Any?, property: KProperty<*>): Collection<T> =
        (raw as Collection<*>?)?.mapNotNull { convertLinked(it, cls) } ?: emptyList()

    private fun linking(): Sequence<StoredEntity> {
        val typeName = dbName
        val type = if (typeName != null) XdModel.getOrThrow(typeName).entityType
        else XodusDatabase.xdClassOf(cls)?.let { x -> XdModel.entityTypes.firstOrNull { it.entityClass == x } }
            ?: throw IllegalStateException("No entity type for ${cls.simpleName}")
        return (type as XdQuery<*>).entities()
    }

    override fun read(thisRef: Entity, property: KProperty<*>): Collection<T> {
        val owner = owner(thisRef)
        return object : LinkedCollection<T>() {
            override fun current() =
                linking().filter { it.getLink(linkName)?.id == owner.entity.id }.map { XodusDatabase.wrap(cls, it) }.toList()
            override fun link(value: T) = XdStore.setLink(XdModel.toXd(storedOf(value as Entity)), linkName, owner.entity)
            override fun unlink(value: T) = XdStore.setLink(XdModel.toXd(storedOf(value as Entity)), linkName, null)
        }
    }

    override fun write(thisRef: Entity, property: KProperty<*>, value: Collection<T>) {
        val live = read(thisRef, property) as MutableCollection<T>
        val wanted = value.map { storedOf(it as Entity).id }.toSet()
        live.toList().filter { storedOf(it as Entity).id !in wanted }.forEach { live.remove(it) }
        value.forEach { live.add(it) }
    }
}

/** A to-one link to [cls]. */
fun <T> directed(cls: Class<T>): EntityProperty<T?> = LinkProperty(cls)

/** A to-many link to [cls]. */
fun <T> directed_many(cls: Class<T>): EntityProperty<Collection<T>> = ManyLinkProperty(cls)

/** A to-one link to an enum entity [cls] (null: the property's type). */
fun <T> directed_enum(cls: Class<T>? = null): EntityProperty<T?> = LinkProperty(cls)

/** The entities of [cls] whose link [linkName] points to this entity (their entity type given with `.by(name)`). */
fun <T> virtual(cls: Class<T>, linkName: String): EntityProperty<Collection<T>> = VirtualLinkProperty(cls, linkName)
