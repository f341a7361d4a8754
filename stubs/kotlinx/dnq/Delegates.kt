// Stand-in for the YouTrack host: Xodus-DNQ property and link delegates (xd*Prop, xdLink*, xdParent, xdChild*).
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import org.joda.time.DateTime
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/** Base of all delegates: registers its metadata when a wrapper is constructed (or an extension file loaded). */
abstract class XdDelegate<T> : ReadWriteProperty<XdEntity, T> {
    abstract fun meta(property: KProperty<*>): XdPropertyMeta

    open operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): XdDelegate<T> {
        XdPropertyRegistry.register(thisRef, property, meta(property))
        return this
    }
}

/** A simple property stored as a Comparable (or as a blob string). */
open class XdProperty<T>(
    private val dbName: String?,
    private val kind: XdPropertyKind,
    private val required: Boolean,
    private val unique: Boolean,
    private val read: (Comparable<*>?) -> T,
    private val write: (T) -> Comparable<*>?
) : XdDelegate<T>() {
    private fun name(property: KProperty<*>) = dbName ?: property.name

    override fun meta(property: KProperty<*>) = XdPropertyMeta(property.name, name(property), kind, required, unique)

    override fun getValue(thisRef: XdEntity, property: KProperty<*>): T {
        val name = name(property)
        val raw = if (kind == XdPropertyKind.BLOB) thisRef.entity.getBlobString(name) else thisRef.entity.getProperty(name)
        if (raw == null && required) throw RequiredPropertyUndefinedException(thisRef.entity, name)
        return read(raw)
    }

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) {
        val name = name(property)
        val raw = write(value)
        val entity = thisRef.entity
        if (kind == XdPropertyKind.BLOB) {
            if (raw == null) entity.deleteBlob(name) else entity.setBlobString(name, raw.toString())
        } else {
            if (raw == null) entity.deleteProperty(name) else entity.setProperty(name, raw)
        }
    }
}

private fun String?.trimIf(trimmed: Boolean) = if (trimmed) this?.trim() else this

fun xdStringProp(trimmed: Boolean = false, dbName: String? = null) =
    XdProperty<String?>(dbName, XdPropertyKind.PROPERTY, false, false, { it as String? }, { it.trimIf(trimmed) })

fun xdRequiredStringProp(unique: Boolean = false, trimmed: Boolean = false, dbName: String? = null) =
    XdProperty<String>(dbName, XdPropertyKind.PROPERTY, true, unique, { it as String }, { it.trimIf(trimmed) })

fun xdBlobStringProp(dbName: String? = null) =
    XdProperty<String?>(dbName, XdPropertyKind.BLOB, false, false, { it as String? }, { it })

fun xdBooleanProp(dbName: String? = null) =
    XdProperty<Boolean>(dbName, XdPropertyKind.PROPERTY, false, false, { it as Boolean? ?: false }, { it })

fun xdByteProp(dbName: String? = null) =
    XdProperty<Byte>(dbName, XdPropertyKind.PROPERTY, false, false, { (it as Number?)?.toByte() ?: 0 }, { it })

fun xdIntProp(dbName: String? = null) =
    XdProperty<Int>(dbName, XdPropertyKind.PROPERTY, false, false, { (it as Number?)?.toInt() ?: 0 }, { it })

fun xdLongProp(dbName: String? = null) =
    XdProperty<Long>(dbName, XdPropertyKind.PROPERTY, false, false, { (it as Number?)?.toLong() ?: 0L }, { it })

fun xdRequiredLongProp(unique: Boolean = false, dbName: String? = null) =
    XdProperty<Long>(dbName, XdPropertyKind.PROPERTY, true, unique, { (it as Number).toLong() }, { it })

fun xdNullableLongProp(dbName: String? = null) =
    XdProperty<Long?>(dbName, XdPropertyKind.PROPERTY, false, false, { (it as Number?)?.toLong() }, { it })

/** joda DateTime, stored as millis. */
fun xdRequiredDateTimeProp(dbName: String? = null) =
    XdProperty<DateTime>(dbName, XdPropertyKind.PROPERTY, true, false, { DateTime((it as Number).toLong()) }, { it.millis })

// ---------------------------------------------------------------- links

/** Keeps both ends of a two-way link in sync. */
internal object XdLinks {
    fun setOne(source: Entity, name: String, target: Entity?, opposite: XdOpposite?) {
        val old = source.getLink(name)
        if (old?.id == target?.id) return
        source.setLink(name, target)
        if (opposite == null) return
        old?.deleteLink(opposite.dbName, source)
        if (target != null) linkBack(source, name, target, opposite)
    }

    fun add(source: Entity, name: String, target: Entity, opposite: XdOpposite?) {
        source.addLink(name, target)
        if (opposite != null) linkBack(source, name, target, opposite)
    }

    fun remove(source: Entity, name: String, target: Entity, opposite: XdOpposite?) {
        source.deleteLink(name, target)
        if (opposite == null) return
        if (opposite.isMany) target.deleteLink(opposite.dbName, source)
        else if (target.getLink(opposite.dbName)?.id == source.id) target.setLink(opposite.dbName, null)
    }

    private fun linkBack(source: Entity, name: String, target: Entity, opposite: XdOpposite) {
        if (opposite.isMany) {
            target.addLink(opposite.dbName, source)
        } else {
            val previous = target.getLink(opposite.dbName)
            if (previous != null && previous.id != source.id) previous.deleteLink(name, target)
            target.setLink(opposite.dbName, source)
        }
    }
}

/** A to-one link; [V] is T or T?. */
open class XdToOneLink<V : XdEntity?>(
    private val entityType: () -> XdEntityType<*>?,
    private val dbName: String?,
    private val required: Boolean,
    private val onDelete: OnDeletePolicy?,
    private val onTargetDelete: OnDeletePolicy?,
    oppositeProperty: KProperty<*>? = null,
    dbOppositeName: String? = null,
    private val isParent: Boolean = false
) : XdDelegate<V>() {
    private val opposite = if (oppositeProperty != null || dbOppositeName != null) XdOpposite(oppositeProperty, dbOppositeName) else null

    private fun name(property: KProperty<*>) = dbName ?: property.name

    override fun meta(property: KProperty<*>) = XdPropertyMeta(
        property.name, name(property), XdPropertyKind.LINK_ONE, required, false,
        onDelete,
        if (isParent) OnDeletePolicy.CASCADE else onTargetDelete,
        opposite
    )

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): V {
        val name = name(property)
        val target = thisRef.entity.getLink(name)
        if (target == null) {
            if (required) throw RequiredPropertyUndefinedException(thisRef.entity, name)
            return null as V
        }
        return XdModel.toXd(target) as V
    }

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: V) {
        XdLinks.setOne(thisRef.entity, name(property), value?.entity, opposite)
    }
}

/** A to-many link; the value is a live mutable query over the linked entities. */
open class XdToManyLink<T : XdEntity>(
    private val entityType: () -> XdEntityType<T>?,
    private val dbName: String?,
    private val required: Boolean,
    private val onDelete: OnDeletePolicy?,
    private val onTargetDelete: OnDeletePolicy?,
    oppositeProperty: KProperty<*>? = null,
    dbOppositeName: String? = null
) : XdDelegate<XdMutableQuery<T>>() {
    private val opposite = if (oppositeProperty != null || dbOppositeName != null) XdOpposite(oppositeProperty, dbOppositeName) else null

    private fun name(property: KProperty<*>) = dbName ?: property.name

    override fun meta(property: KProperty<*>) = XdPropertyMeta(
        property.name, name(property), XdPropertyKind.LINK_MANY, required, false,
        onDelete, onTargetDelete, opposite
    )

    override fun getValue(thisRef: XdEntity, property: KProperty<*>): XdMutableQuery<T> =
        XdLinkQuery(thisRef.entity, name(property), entityType, opposite)

    /**
     * Here a to-many link declared as var compiles and fails only when it is assigned; in
     * Xodus-DNQ the to-many delegates are read-only, so such a declaration does not compile.
     */
    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: XdMutableQuery<T>) =
        throw UnsupportedOperationException("A to-many link cannot be assigned")
}

class XdLinkQuery<T : XdEntity>(
    private val owner: Entity,
    private val linkName: String,
    private val type: () -> XdEntityType<T>?,
    private val opposite: XdOpposite?
) : XdMutableQuery<T> {
    /**
     * This stub throws when the entity type of the link's other end could not be looked up; in
     * Xodus-DNQ, a link's entity type comes from its declaration, so reading it does not fail this
     * way.
     */
    override val queryType: XdEntityType<T>
        get() = type() ?: throw UnsupportedOperationException("Link [$linkName] has no known entity type")
    override fun entities(): Sequence<Entity> = owner.getLinks(linkName).toList().asSequence()
    override fun add(entity: T) = XdLinks.add(owner, linkName, entity.entity, opposite)
    override fun remove(entity: T) = XdLinks.remove(owner, linkName, entity.entity, opposite)
    override fun clear() = entities().toList().forEach { XdLinks.remove(owner, linkName, it, opposite) }
}

/** The entity type of the class declaring [property], looked up at first use. */
@Suppress("UNCHECKED_CAST")
private fun <T : XdEntity> typeOf(property: KProperty1<T, *>): () -> XdEntityType<T>? {
    val type by lazy {
        runCatching {
            val cls = XdPropertyRegistry.ownerClass(property) ?: return@runCatching null
            Class.forName(cls.name, true, cls.classLoader)
            XdModel.entityTypes.firstOrNull { it.entityClass == cls } as XdEntityType<T>?
        }.getOrNull()
    }
    return { type }
}

// directed links (no other end)

fun <T : XdEntity> xdLink0_1(entityType: XdEntityType<T>, dbPropertyName: String? = null,
                             onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
    XdToOneLink<T?>({ entityType }, dbPropertyName, false, onDelete, onTargetDelete)

fun <T : XdEntity> xdLink1(entityType: XdEntityType<T>, dbPropertyName: String? = null,
                           onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
    XdToOneLink<T>({ entityType }, dbPropertyName, true, onDelete, onTargetDelete)

fun <T : XdEntity> xdLink0_N(entityType: XdEntityType<T>, dbPropertyName: String? = null,
                             onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
    XdToManyLink({ entityType }, dbPropertyName, false, onDelete, onTargetDelete)

fun <T : XdEntity> xdLink1_N(entityType: XdEntityType<T>, dbPropertyName: String? = null,
                             onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
    XdToManyLink({ entityType }, dbPropertyName, true, onDelete, onTargetDelete)

// two-way links whose other end is a to-one link

fun <R : XdEntity, T : XdEntity> xdLink0_1(oppositeProperty: KProperty1<T, R?>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
                                           onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
    XdToOneLink<T?>(typeOf(oppositeProperty), dbPropertyName, false, onDelete, onTargetDelete, oppositeProperty, dbOppositePropertyName)

fun <R : XdEntity, T : XdEntity> xdLink1(oppositeProperty: KProperty1<T, R?>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
                                         onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
    XdToOneLink<T>(typeOf(oppositeProperty), dbPropertyName, true, onDelete, onTargetDelete, oppositeProperty, dbOppositePropertyName)

fun <R : XdEntity, T : XdEntity> xdLink0_N(oppositeProperty: KProperty1<T, R?>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
                                           onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
    XdToManyLink(typeOf(oppositeProperty), dbPropertyName, false, onDelete, onTargetDelete, oppositeProperty, dbOppositePropertyName)

fun <R : XdEntity, T : XdEntity> xdLink1_N(oppositeProperty: KProperty1<T, R?>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
                                           onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
    xdLink1_N_opposite_single(oppositeProperty, dbPropertyName, dbOppositePropertyName, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink1_N_opposite_single(oppositeProperty: KProperty1<T, R?>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
                                                           onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
    XdToManyLink(typeOf(oppositeProperty), dbPropertyName, true, onDelete, onTargetDelete, oppositeProperty, dbOppositePropertyName)

// two-way links whose other end is a to-many link

@JvmName("xdLink0_1_opposite_multi")
fun <R : XdEntity, T : XdEntity> xdLink0_1(oppositeProperty: KProperty1<T, XdQuery<R>>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
                                           onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
    XdToOneLink<T?>(typeOf(oppositeProperty), dbPropertyName, false, onDelete, onTargetDelete, oppositeProperty, dbOppositePropertyName)

@JvmName("xdLink1_opposite_multi_")
fun <R : XdEntity, T : XdEntity> xdLink1(oppositeProperty: KProperty1<T, XdQuery<R>>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
                                         onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
    xdLink1_opposite_multi(oppositeProperty, dbPropertyName, dbOppositePropertyName, onDelete, onTargetDelete)

fun <R : XdEntity, T : XdEntity> xdLink1_opposite_multi(oppositeProperty: KProperty1<T, XdQuery<R>>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
                                                        onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
    XdToOneLink<T>(typeOf(oppositeProperty), dbPropertyName, true, onDelete, onTargetDelete, oppositeProperty, dbOppositePropertyName)

@JvmName("xdLink0_N_opposite_multi")
fun <R : XdEntity, T : XdEntity> xdLink0_N(oppositeProperty: KProperty1<T, XdQuery<R>>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
                                           onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
    XdToManyLink(typeOf(oppositeProperty), dbPropertyName, false, onDelete, onTargetDelete, oppositeProperty, dbOppositePropertyName)

@JvmName("xdLink1_N_opposite_multi")
fun <R : XdEntity, T : XdEntity> xdLink1_N(oppositeProperty: KProperty1<T, XdQuery<R>>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null,
                                           onDelete: OnDeletePolicy? = null, onTargetDelete: OnDeletePolicy? = null) =
    XdToManyLink(typeOf(oppositeProperty), dbPropertyName, true, onDelete, onTargetDelete, oppositeProperty, dbOppositePropertyName)

// aggregation: the child side is deleted with its parent

/** The child's link to its parent, whose other end is a to-many children link. */
fun <R : XdEntity, T : XdEntity> xdParent(oppositeProperty: KProperty1<T, XdQuery<R>>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null) =
    XdToOneLink<T>(typeOf(oppositeProperty), dbPropertyName, true, null, null, oppositeProperty, dbOppositePropertyName, isParent = true)

@JvmName("xdParent_opposite_single")
fun <R : XdEntity, T : XdEntity> xdParent(oppositeProperty: KProperty1<T, R?>, dbPropertyName: String? = null, dbOppositePropertyName: String? = null) =
    XdToOneLink<T>(typeOf(oppositeProperty), dbPropertyName, true, null, null, oppositeProperty, dbOppositePropertyName, isParent = true)
