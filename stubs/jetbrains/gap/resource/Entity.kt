// Stand-in for the YouTrack host: the REST entity base (payloads, access checks, apply/applyCollection).
package jetbrains.gap.resource

import jetbrains.gap.resource.pojo.POJO
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import javax.ws.rs.ForbiddenException
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/** A REST entity whose access the host checks through [Entity.canAccess] etc. (marker). */
interface Secured

/** Marks an entity class that has a second serializer for its base type (marker). */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class SecondarySerializer

/**
 * A REST entity. An instance is either read by the host (a database entity bound to a stored entity, or a plain value)
 * or a *payload*: the values a client sent. A payload holds only the sent values ([payloadValues], by property name);
 * its delegate-backed properties read and write that map, and [provides] tells whether a value was sent.
 */
abstract class Entity : POJO {
    /** The values of a payload by property name ("id" included); null until a value is set. */
    var payloadValues: MutableMap<String, Any?>? = null
        private set

    /** True when this instance holds client values (not bound to a stored entity). Plain entities always are. */
    open val isPayload: Boolean get() = true

    open val id: String? get() = payloadValues?.get("id") as String?

    /** Records [value] as sent by the client for the property [name]. */
    fun setPayloadValue(name: String, value: Any?) {
        startPayload()[name] = value
    }

    /** Makes the value map exist (an empty payload) and returns it. */
    fun startPayload(): MutableMap<String, Any?> = payloadValues ?: LinkedHashMap<String, Any?>().also { payloadValues = it }

    fun hasPayloadValue(name: String): Boolean = payloadValues?.containsKey(name) == true

    fun getPayloadValue(name: String): Any? = payloadValues?.get(name)

    /** Whether the client sent [prop]; an entity read by the host provides every property. */
    fun provides(prop: KProperty<*>): Boolean = !isPayload || hasPayloadValue(prop.name)

    /** The POJO view of a payload: sent values, nested entities as maps with their `$type`. */
    override val map: Map<String, Any?>
        get() = (payloadValues ?: emptyMap<String, Any?>()).mapValues { (_, v) -> pojoValue(v) }

    private fun pojoValue(v: Any?): Any? = when (v) {
        is Entity -> (if (v.isPayload) v.map else mapOf("id" to v.id)) + ("\$type" to v.typeId)
        is Collection<*> -> v.map { pojoValue(it) }
        else -> v
    }

    /** Copies the provided values of [that] (a payload of this class) into this entity. Nothing by default. */
    open fun updateFrom(that: Entity) {}

    open fun delete() {
        throw UnsupportedOperationException("${javaClass.simpleName} cannot be deleted")
    }

    /** The access hook entities override. */
    protected open fun isAccessible(): Boolean = true

    open fun canAccess(): Boolean = isAccessible()

    open fun canUpdate(): Boolean = canAccess()

    open fun canDelete(): Boolean = canUpdate()

    /** Whether the current user may change [property]; checked by [apply] and friends. */
    open fun canUpdateProperty(property: KProperty1<*, *>): Boolean = canUpdate()

    fun assertAccess() {
        if (!canAccess()) throw ForbiddenException("Access to ${javaClass.simpleName} is denied")
    }

    fun assertUpdateAccess() {
        if (!canUpdate()) throw ForbiddenException("Update of ${javaClass.simpleName} is denied")
    }

    fun assertUpdateAccess(property: KProperty1<*, *>) {
        if (!canUpdateProperty(property)) throw ForbiddenException("Update of ${javaClass.simpleName}.${property.name} is denied")
    }

    fun assertDeleteAccess() {
        if (!canDelete()) throw ForbiddenException("Deletion of ${javaClass.simpleName} is denied")
    }

    override fun toString(): String = "${javaClass.simpleName}(${if (isPayload) "payload $payloadValues" else id})"
}

/** Marks this instance as a payload (optionally of the entity with [id]) and returns it. */
fun <E : Entity> E.asPayload(id: String? = null): E {
    startPayload()
    if (id != null) setPayloadValue("id", id)
    return this
}

/** Records [value] for [prop] as sent by the client (read-only properties included) and returns this payload. */
fun <E : Entity, V> E.set(prop: KProperty1<in E, V>, value: V): E {
    setPayloadValue(prop.name, value)
    return this
}

/** A new payload of [E] (built with its no-argument constructor), aimed at the entity with [id] if given. */
inline fun <reified E : Entity> payload(id: String? = null, init: E.() -> Unit = {}): E =
    payloadOf(E::class.java, id).apply(init)

fun <E : Entity> payloadOf(cls: Class<E>, id: String? = null): E {
    val ctor = cls.getDeclaredConstructor().apply { isAccessible = true }
    return ctor.newInstance().asPayload(id)
}

internal fun Entity.isFreshlyCreated(): Boolean = this is DatabaseEntity && !isPayload && entity.isNew

internal fun Entity.checkUpdate(prop: KProperty1<*, *>) {
    if (!isFreshlyCreated()) assertUpdateAccess(prop)
}

/** Copies [prop] from the payload [that] when it was sent, through [transform] (given the payload) if any. */
@Suppress("UNCHECKED_CAST")
fun <E : Entity, V> E.apply(that: Entity, prop: KMutableProperty1<E, V>, transform: ((E) -> V)? = null) {
    if (!that.provides(prop)) return
    checkUpdate(prop)
    val value = if (transform != null) transform(that as E) else prop.get(that as E)
    prop.set(this, value)
}

/** Sets the collection [prop] to what [compute] makes of the payload [that], when it was sent. */
@Suppress("UNCHECKED_CAST")
fun <E : Entity, V> E.applyCollection(that: Entity, prop: KMutableProperty1<E, Collection<V>>, compute: (E) -> Collection<V>) {
    if (!that.provides(prop)) return
    checkUpdate(prop)
    prop.set(this, compute(that as E))
}
