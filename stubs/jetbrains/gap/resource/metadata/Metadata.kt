// Stand-in for the YouTrack host: REST property delegates (simple values, computed values, custom delegates) and their metadata.
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XdStore
import kotlin.reflect.KProperty

/** Makes the sub-resource of a link (marker for the host's resource factories). */
interface EntityResourceFactory

/** Metadata of a simple property; [filter] decides whether the host shows the value. */
open class PropertyMetaData<R, T>(var dbName: String? = null, var filter: ((R, Any) -> Boolean)? = null)

/** Metadata of a link: stored link name (null: the property name), sub-resource and read filter. */
open class LinkMetaData<R>(val name: String?, val resource: EntityResourceFactory? = null, val filter: ((R, Any) -> Boolean)? = null)

/**
 * Base of every REST property delegate. For a payload ([Entity.isPayload]) it reads and writes the sent values;
 * otherwise [read] and [write] reach the stored entity. [filter] hides the value from the host's serializer.
 */
abstract class EntityProperty<T> {
    /** The stored name (null: the property name); for a virtual link, the entity type of the linking entities. */
    var dbName: String? = null
        protected set
    var filter: ((Entity, Any) -> Boolean)? = null
        private set
    var resource: EntityResourceFactory? = null
        private set

    fun name(property: KProperty<*>): String = dbName ?: property.name

    fun by(dbName: String): EntityProperty<T> = apply { this.dbName = dbName }

    @Suppress("UNCHECKED_CAST")
    fun <R : Entity> filter(filter: (R, Any) -> Boolean): EntityProperty<T> = apply { this.filter = filter as (Entity, Any) -> Boolean }

    fun resource(factory: EntityResourceFactory): EntityProperty<T> = apply { resource = factory }

    /** Whether the host shows the value of [property] of [thisRef]. */
    fun isVisible(thisRef: Entity, property: KProperty<*>): Boolean = filter?.invoke(thisRef, property) ?: true

    open val isReadOnly: Boolean get() = false

    operator fun getValue(thisRef: Entity, property: KProperty<*>): T =
        if (thisRef.isPayload) readPayload(thisRef, property) else read(thisRef, property)

    operator fun setValue(thisRef: Entity, property: KProperty<*>, value: T) {
        if (thisRef.isPayload) thisRef.setPayloadValue(property.name, value) else write(thisRef, property, value)
    }

    protected open fun readPayload(thisRef: Entity, property: KProperty<*>): T =
        if (thisRef.hasPayloadValue(property.name)) convert(thisRef.getPayloadValue(property.name), property) else default(property)

    /** The value of a payload that did not send it. */
    protected abstract fun default(property: KProperty<*>): T

    /** Turns a sent or stored raw value into the property's type. */
    protected abstract fun convert(raw: Any?, property: KProperty<*>): T

    protected abstract fun read(thisRef: Entity, property: KProperty<*>): T

    protected open fun write(thisRef: Entity, property: KProperty<*>, value: T) {
        throw UnsupportedOperationException("${thisRef.javaClass.simpleName}.${property.name} is read-only")
    }
}

/** A simple value stored as a property (or blob) of the entity. */
class SimpleProperty<T>(private val empty: T, private val conv: (Any?) -> T) : EntityProperty<T>() {
    override fun default(property: KProperty<*>): T = empty
    override fun convert(raw: Any?, property: KProperty<*>): T = conv(raw)

    override fun read(thisRef: Entity, property: KProperty<*>): T =
        conv(XdStore.readValue(stored(thisRef).entity, name(property)))

    override fun write(thisRef: Entity, property: KProperty<*>, value: T) =
        XdStore.writeValue(stored(thisRef).xdEntity, name(property), value)

    private fun stored(thisRef: Entity): DatabaseEntity =
        thisRef as? DatabaseEntity ?: throw IllegalStateException("${thisRef.javaClass.simpleName} is not a database entity")
}

fun string() = SimpleProperty<String?>(null) { it?.toString() }

fun text() = SimpleProperty<String?>(null) { it?.toString() }

fun boolean() = SimpleProperty(false) { it as Boolean? ?: false }

fun long() = SimpleProperty(0L) { (it as Number?)?.toLong() ?: 0L }

fun integer() = SimpleProperty(0) { (it as Number?)?.toInt() ?: 0 }

fun byte() = SimpleProperty(0.toByte()) { (it as Number?)?.toByte() ?: 0 }

/** A read-only value computed by [compute] (a payload returns the sent value if any). */
class ComputedProperty<T>(private val compute: () -> T) : EntityProperty<T>() {
    override val isReadOnly: Boolean get() = true
    override fun default(property: KProperty<*>): T = compute()
    @Suppress("UNCHECKED_CAST")
    override fun convert(raw: Any?, property: KProperty<*>): T = raw as T
    override fun read(thisRef: Entity, property: KProperty<*>): T = compute()
}

fun <T> readOnlyDelegate(compute: () -> T): EntityProperty<T> = ComputedProperty(compute)

/** A custom delegate of an entity class: it gets and sets the value of a stored entity. */
abstract class PropertyDelegate<R, T>(val meta: PropertyMetaData<R, T>) {
    abstract fun getValue(thisRef: R, property: KProperty<*>): T

    open fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        throw UnsupportedOperationException("${property.name} is read-only")
    }
}

/** A custom link delegate of an entity class; [name] gives the stored link name. */
abstract class LinkDelegate<R, T>(val meta: LinkMetaData<R>) {
    abstract fun getValue(thisRef: R, property: KProperty<*>): T

    open fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        throw UnsupportedOperationException("${property.name} is read-only")
    }

    fun name(property: KProperty<*>): String = meta.name ?: property.name

    /** Used directly as a delegate, it is wrapped so that payloads keep their sent values. */
    operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): EntityProperty<T> =
        CustomProperty<T>({ this }).also { p ->
            @Suppress("UNCHECKED_CAST")
            meta.filter?.let { f -> p.filter(f as (Entity, Any) -> Boolean) }
        }
}

/** The value of an unsent property of a payload: null, false, 0 or empty, by the property's type. */
fun defaultFor(property: KProperty<*>): Any? {
    val type = property.returnType
    if (type.isMarkedNullable) return null
    return when (type.classifier) {
        Boolean::class -> false
        Byte::class -> 0.toByte()
        Short::class -> 0.toShort()
        Int::class -> 0
        Long::class -> 0L
        Double::class -> 0.0
        Float::class -> 0f
        String::class -> ""
        List::class, Collection::class, Iterable::class, MutableList::class, MutableCollection::class -> emptyList<Any?>()
        Set::class, MutableSet::class -> emptySet<Any?>()
        else -> null
    }
}

@Suppress("UNCHECKED_CAST")
class CustomProperty<T>(factory: () -> Any) : EntityProperty<T>() {
    private val inner by lazy(factory)

    override fun default(property: KProperty<*>): T = defaultFor(property) as T
    override fun convert(raw: Any?, property: KProperty<*>): T = raw as T

    override fun read(thisRef: Entity, property: KProperty<*>): T = when (val d = inner) {
        is PropertyDelegate<*, *> -> (d as PropertyDelegate<Any?, T>).getValue(thisRef, property)
        is LinkDelegate<*, *> -> (d as LinkDelegate<Any?, T>).getValue(thisRef, property)
        else -> throw IllegalStateException("Unknown delegate $d")
    }

    override fun write(thisRef: Entity, property: KProperty<*>, value: T) = when (val d = inner) {
        is PropertyDelegate<*, *> -> (d as PropertyDelegate<Any?, T>).setValue(thisRef, property, value)
        is LinkDelegate<*, *> -> (d as LinkDelegate<Any?, T>).setValue(thisRef, property, value)
        else -> throw IllegalStateException("Unknown delegate $d")
    }
}

/** A property whose stored value a custom [PropertyDelegate] handles. */
fun <T> delegate(factory: () -> PropertyDelegate<*, T>): EntityProperty<T> = CustomProperty(factory)

/** A nullable link whose stored value a custom [LinkDelegate] handles. */
fun <T> nullableDelegate(factory: () -> LinkDelegate<*, T?>): EntityProperty<T?> = CustomProperty(factory)

/** Metadata for a custom [PropertyDelegate]. */
fun <R, T> simple(): PropertyMetaData<R, T> = PropertyMetaData()
