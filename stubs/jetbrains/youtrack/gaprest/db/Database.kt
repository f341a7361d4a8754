// Stand-in for the YouTrack host: REST entities bound to stored entities, and the wrapping registry.
package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.core.security.security
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdPropertyKind
import kotlinx.dnq.XdPropertyRegistry
import kotlinx.dnq.query.XdMutableQuery
import java.lang.reflect.Modifier
import javax.ws.rs.BadRequestException
import javax.ws.rs.NotFoundException
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.jvmErasure
import jetbrains.exodus.entitystore.Entity as StoredEntity

/**
 * A REST entity over a stored entity. Bound (made by [XodusDatabase.wrap]) it reads and writes the stored values;
 * unbound it is a payload, which may name a stored entity by its sent "id".
 */
abstract class DatabaseEntity : Entity() {
    private var bound: TransientEntity? = null

    internal fun bind(stored: StoredEntity) {
        bound = TransientStoreSession.current.resolve(stored)
    }

    override val isPayload: Boolean get() = bound == null

    /** The stored entity: the bound one, or for a payload the one its "id" names. */
    val entity: TransientEntity
        get() = bound ?: (getPayloadValue("id") as String?)?.let { XodusDatabase.lookup(it) ?: throw NotFoundException("No entity $it") }
        ?: throw IllegalStateException("${javaClass.simpleName} payload names no stored entity")

    open val xdEntity: XdEntity get() = XdModel.toXd(entity)

    override val id: String
        get() = bound?.toIdString() ?: getPayloadValue("id") as String?
        ?: throw IllegalStateException("${javaClass.simpleName} payload has no id")

    override fun delete() {
        xdEntity.delete()
    }

    /** The host's rule: changing needs access and the update permission on the stored entity ([Security.isAccessible]). */
    override fun canUpdate(): Boolean = canAccess() && security.isAccessible(xdEntity, Operation.UPDATE)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DatabaseEntity || isPayload || other.isPayload) return false
        return entity.id == other.entity.id &&
            (javaClass.isAssignableFrom(other.javaClass) || other.javaClass.isAssignableFrom(javaClass))
    }

    override fun hashCode(): Int = if (isPayload) System.identityHashCode(this) else entity.id.hashCode()
}

/** Wraps stored entities into REST entities, and knows which REST class serves which entity type. */
object XodusDatabase {
    private val restClasses = java.util.concurrent.CopyOnWriteArrayList<Class<*>>()
    private val xdTypes = java.util.concurrent.ConcurrentHashMap<Class<*>, XdEntityType<*>>()

    /** Tells the host that [restClass] serves the stored entities of [xdType] (by default: the type of its `xdEntity`). */
    fun register(restClass: Class<out DatabaseEntity>, xdType: XdEntityType<*>? = null) {
        if (xdType != null) xdTypes[restClass] = xdType
        if (restClass !in restClasses) restClasses.add(restClass)
    }

    /** [entity] as a bound instance of [cls] (for an abstract class: of its registered subclass that serves the entity's type). */
    fun <T> wrap(cls: Class<T>, entity: StoredEntity): T = instantiate(concreteClass(cls, entity), entity, emptyArray())

    /** The same, constructing [cls] with [args]. */
    fun <T : Any> wrap(cls: KClass<T>, entity: StoredEntity, vararg args: Any?): T =
        instantiate(concreteClass(cls.java, entity), entity, args)

    /** The stored entity with the id [id] ("typeId-localId"), if any. */
    fun lookup(id: String): TransientEntity? {
        val parts = id.split('-')
        if (parts.size != 2) throw BadRequestException("Malformed entity id $id")
        val typeId = parts[0].toIntOrNull() ?: throw BadRequestException("Malformed entity id $id")
        val localId = parts[1].toLongOrNull() ?: throw BadRequestException("Malformed entity id $id")
        return TransientStoreSession.current.byId(PersistentEntityId(typeId, localId))?.takeIf { !it.isRemoved }
    }

    /** Creates a stored entity for the payload's class and returns it bound (not yet filled). */
    @Suppress("UNCHECKED_CAST")
    fun <T : Entity> create(payload: T): T {
        val cls = payload.javaClass
        val type = xdTypeOf(cls) ?: throw IllegalStateException("No entity type for ${cls.name}: register it with XodusDatabase.register")
        val xd = (type as XdEntityType<XdEntity>).new()
        register(cls as Class<out DatabaseEntity>)
        return wrap(cls, xd.entity)
    }

    /** A bound REST entity for [xd]: an instance of the registered class that serves its type, or a plain one. */
    fun wrapXd(xd: XdEntity): DatabaseEntity {
        val cls = bestClass(DatabaseEntity::class.java, xd.javaClass)
        return if (cls != null) instantiate(cls, xd.entity, emptyArray()) as DatabaseEntity
        else PlainDatabaseEntity().also { it.bind(xd.entity) }
    }

    /** The Xd class whose entities [restClass] serves (the declared type of its `xdEntity`). */
    fun xdClassOf(restClass: Class<*>): Class<*>? {
        xdTypes[restClass]?.let { return it.entityClass }
        return runCatching {
            restClass.kotlin.memberProperties.firstOrNull { it.name == "xdEntity" }?.returnType?.jvmErasure?.java
        }.getOrNull()
    }

    private fun xdTypeOf(restClass: Class<*>): XdEntityType<*>? {
        xdTypes[restClass]?.let { return it }
        val xdClass = xdClassOf(restClass) ?: return null
        if (Modifier.isAbstract(xdClass.modifiers)) return null
        return XdModel.entityTypes.firstOrNull { it.entityClass == xdClass }
            ?: runCatching { xdClass.kotlin.companionObjectInstance as? XdEntityType<*> }.getOrNull()
    }

    private fun <T> concreteClass(cls: Class<T>, entity: StoredEntity): Class<out T> {
        if (!Modifier.isAbstract(cls.modifiers) && !cls.isInterface) {
            if (DatabaseEntity::class.java.isAssignableFrom(cls)) {
                @Suppress("UNCHECKED_CAST")
                register(cls as Class<out DatabaseEntity>)
            }
            return cls
        }
        val xdClass = XdModel[entity.type]?.entityType?.entityClass
            ?: throw IllegalStateException("Entity type ${entity.type} is not registered")
        return bestClass(cls, xdClass)
            ?: throw IllegalStateException("No REST class registered for ${cls.simpleName} over ${xdClass.simpleName}")
    }

    /** The registered concrete subclass of [base] serving the most specific Xd class that [xdClass] extends. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> bestClass(base: Class<T>, xdClass: Class<*>): Class<out T>? =
        restClasses.asSequence()
            .filter { base.isAssignableFrom(it) && !Modifier.isAbstract(it.modifiers) }
            .mapNotNull { c -> xdClassOf(c)?.takeIf { it.isAssignableFrom(xdClass) }?.let { c to it } }
            .sortedByDescending { (_, x) -> generateSequence<Class<*>>(x) { it.superclass }.count() }
            .firstOrNull()?.first as Class<out T>?

    @Suppress("UNCHECKED_CAST")
    private fun <T> instantiate(cls: Class<out T>, entity: StoredEntity, args: Array<out Any?>): T {
        val ctor = cls.declaredConstructors.firstOrNull { c ->
            c.parameterCount == args.size && c.parameterTypes.zip(args).all { (t, a) -> a == null || boxed(t).isInstance(a) }
        } ?: throw IllegalStateException("${cls.name} has no constructor for ${args.size} argument(s)")
        ctor.isAccessible = true
        val instance = try {
            ctor.newInstance(*args)
        } catch (e: java.lang.reflect.InvocationTargetException) {
            throw e.targetException
        }
        (instance as? DatabaseEntity)?.bind(entity)
            ?: throw IllegalStateException("${cls.name} is not a database entity")
        return instance as T
    }

    private fun boxed(t: Class<*>): Class<*> = if (t.isPrimitive) t.kotlin.javaObjectType else t
}

/** A REST entity for a stored entity no registered class serves. */
internal class PlainDatabaseEntity : DatabaseEntity()

/** Raw reads and writes of stored values; links are written through the Xd class where it declares them, to keep both ends. */
object XdStore {
    fun readValue(entity: StoredEntity, name: String): Any? = entity.getProperty(name) ?: entity.getBlobString(name)

    fun writeValue(xd: XdEntity, name: String, value: Any?) {
        val entity = xd.entity
        val isBlob = XdPropertyRegistry.meta(xd.javaClass, name)?.kind == XdPropertyKind.BLOB ||
            (entity.getProperty(name) == null && entity.getBlobString(name) != null)
        when {
            value == null -> { entity.deleteProperty(name); entity.deleteBlob(name) }
            isBlob -> entity.setBlobString(name, value.toString())
            value is Comparable<*> -> entity.setProperty(name, value)
            else -> throw IllegalArgumentException("Cannot store $value in $name")
        }
    }

    fun links(entity: StoredEntity, name: String): List<StoredEntity> = entity.getLinks(name).toList()

    fun link(entity: StoredEntity, name: String): StoredEntity? = entity.getLink(name)

    fun setLink(owner: XdEntity, name: String, target: StoredEntity?) {
        val prop = xdProperty(owner, name)
        if (prop is KMutableProperty1<*, *> && prop.returnType.jvmErasure.java.let { XdEntity::class.java.isAssignableFrom(it) }) {
            @Suppress("UNCHECKED_CAST")
            (prop as KMutableProperty1<XdEntity, XdEntity?>).set(owner, target?.let { XdModel.toXd(it) })
        } else if (target == null) {
            owner.entity.deleteLinks(name)
        } else {
            owner.entity.setLink(name, target)
        }
    }

    fun addLink(owner: XdEntity, name: String, target: StoredEntity) {
        val query = xdQuery(owner, name)
        if (query != null) query.add(XdModel.toXd(target)) else owner.entity.addLink(name, target)
    }

    fun removeLink(owner: XdEntity, name: String, target: StoredEntity) {
        val query = xdQuery(owner, name)
        if (query != null) query.remove(XdModel.toXd(target)) else owner.entity.deleteLink(name, target)
    }

    @Suppress("UNCHECKED_CAST")
    private fun xdQuery(owner: XdEntity, name: String): XdMutableQuery<XdEntity>? =
        xdProperty(owner, name)?.let { runCatching { it.get(owner) }.getOrNull() as? XdMutableQuery<XdEntity> }

    /** The Xd member property stored under [name], made accessible. */
    @Suppress("UNCHECKED_CAST")
    private fun xdProperty(owner: XdEntity, name: String): KProperty1<XdEntity, *>? {
        val kotlinName = XdPropertyRegistry.meta(owner.javaClass, name)?.name ?: return null
        return runCatching {
            (owner::class.memberProperties.firstOrNull { it.name == kotlinName } as KProperty1<XdEntity, *>?)
                ?.also { it.isAccessible = true }
        }.getOrNull()
    }
}
