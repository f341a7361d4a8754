// Stand-in for the YouTrack host: Xodus-DNQ entity types (natural, enum) and the model registry.
package kotlinx.dnq

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.store.container.StoreContainer
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaField

/**
 * An entity type; it is itself the query of all its entities, those of its subtypes included.
 * The Xd class is the class whose companion this is (or the type argument).
 */
abstract class XdEntityType<out T : XdEntity>(val entityType: String, val storeContainer: StoreContainer? = null) : XdQuery<T> {
    val entityClass: Class<out XdEntity> = findEntityClass()

    init {
        XdModel.register(this)
    }

    private fun findEntityClass(): Class<out XdEntity> {
        val enclosing = javaClass.enclosingClass
        if (enclosing != null && XdEntity::class.java.isAssignableFrom(enclosing)) {
            @Suppress("UNCHECKED_CAST")
            return enclosing as Class<out XdEntity>
        }
        var c: Class<*>? = javaClass
        while (c != null) {
            val arg = (c.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.firstOrNull()
            if (arg is Class<*> && XdEntity::class.java.isAssignableFrom(arg)) {
                @Suppress("UNCHECKED_CAST")
                return arg as Class<out XdEntity>
            }
            c = c.superclass
        }
        throw IllegalStateException("Cannot find the entity class of type $entityType")
    }

    override val queryType: XdEntityType<T> get() = this
    override fun entities(): Sequence<Entity> = XdModel.entitiesOf(this)

    open fun new(init: T.() -> Unit = {}): T {
        val xd = wrap(TransientStoreSession.current.newEntity(entityType))
        xd.constructor()
        xd.init()
        return xd
    }

    fun all(): XdQuery<T> = this

    @Suppress("UNCHECKED_CAST")
    open fun wrap(entity: Entity): T = XdModel.construct(entityClass, entity) as T

    override fun toString() = "XdEntityType($entityType)"
}

abstract class XdNaturalEntityType<T : XdEntity>(entityType: String, storeContainer: StoreContainer? = null) :
    XdEntityType<T>(entityType, storeContainer)

abstract class XdEnumEntityType<T : XdEnumEntity>(entityType: String, storeContainer: StoreContainer? = null) :
    XdNaturalEntityType<T>(entityType, storeContainer) {

    /** One entity per constant, found or created at first use (its init runs once, at creation). */
    fun enumField(dbName: String? = null, init: T.() -> Unit = {}): XdEnumField<T> = XdEnumField(this, dbName, init)
}

class XdEnumField<T : XdEnumEntity>(private val type: XdEnumEntityType<T>, private val dbName: String?, private val init: T.() -> Unit) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val name = dbName ?: property.name
        val session = TransientStoreSession.current
        synchronized(type) {
            val existing = session.allOfType(type.entityType).firstOrNull { it.getProperty(XdEnumEntity.ENUM_CONST_NAME_FIELD) == name }
            if (existing != null) return type.wrap(existing)
            return session.untracked {
                val entity = session.newEntity(type.entityType)
                entity.setProperty(XdEnumEntity.ENUM_CONST_NAME_FIELD, name)
                type.wrap(entity).apply { constructor(); init() }
            }
        }
    }
}

/** The same as the member [XdEnumEntityType.enumField], for callers that import it. */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun <T : XdEnumEntity> XdEnumEntityType<T>.enumField(dbName: String? = null, init: T.() -> Unit = {}): XdEnumField<T> =
    XdEnumField(this, dbName, init)

class XdHierarchyNode(val entityType: XdEntityType<*>)

interface XdModelPlugin {
    val typeExtensions: List<KProperty1<out XdEntity, *>>
}

/** Registry of entity types by name. Types register themselves when their companion is initialized. */
object XdModel {
    private val nodes = java.util.concurrent.ConcurrentHashMap<String, XdHierarchyNode>()
    private val probed = java.util.concurrent.ConcurrentHashMap.newKeySet<Class<*>>()

    operator fun get(entityType: String): XdHierarchyNode? = nodes[entityType]

    fun getOrThrow(entityType: String): XdHierarchyNode =
        nodes[entityType] ?: throw IllegalArgumentException("Entity type [$entityType] is not registered")

    val entityTypes: Collection<XdEntityType<*>> get() = nodes.values.map { it.entityType }

    fun register(type: XdEntityType<*>) {
        nodes.putIfAbsent(type.entityType, XdHierarchyNode(type))
    }

    /** Loads every XdEntity subclass (abstract ones included) in the given packages, which registers their types. */
    fun scanJavaClasspath(vararg packages: String) {
        val scanner = object : org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider(false) {
            override fun isCandidateComponent(beanDefinition: org.springframework.beans.factory.annotation.AnnotatedBeanDefinition) = true
        }
        scanner.addIncludeFilter(org.springframework.core.type.filter.AssignableTypeFilter(XdEntity::class.java))
        val loader = XdModel::class.java.classLoader
        for (pkg in packages) {
            for (candidate in scanner.findCandidateComponents(pkg)) {
                val cls = Class.forName(candidate.beanClassName, true, loader)
                runCatching { cls.kotlin.objectInstance ?: cls.getField("Companion").get(null) }
            }
        }
    }

    /** Makes the constants of every enum type, as the model does when it starts. */
    fun initEnumConstants() {
        entityTypes.filterIsInstance<XdEnumEntityType<*>>().forEach { type ->
            type::class.memberProperties.filter { it.javaField?.type == XdEnumField::class.java }
                .forEach { it.isAccessible = true; it.getter.call(type) }
        }
    }

    /** Registers the extension properties the plugins declare (loads the files that declare them). */
    fun withPlugins(vararg plugins: XdModelPlugin) {
        plugins.forEach { plugin -> plugin.typeExtensions.forEach { XdPropertyRegistry.dbNameOf(it) } }
    }

    fun toXd(entity: Entity): XdEntity = getOrThrow(entity.type).entityType.wrap(entity)

    internal fun wrapOrNull(entity: Entity): XdEntity? {
        val cls = nodes[entity.type]?.entityType?.entityClass ?: return null
        if (Modifier.isAbstract(cls.modifiers)) return null
        return construct(cls, entity)
    }

    internal fun construct(cls: Class<*>, entity: Entity): XdEntity {
        val ctor = cls.getDeclaredConstructor(Entity::class.java)
        ctor.isAccessible = true
        return try {
            ctor.newInstance(entity) as XdEntity
        } catch (e: java.lang.reflect.InvocationTargetException) {
            throw e.targetException
        }
    }

    /** The types whose Xd class is [type]'s class or a subclass of it. */
    fun subtypes(type: XdEntityType<*>): List<XdEntityType<*>> =
        nodes.values.map { it.entityType }.filter { type.entityClass.isAssignableFrom(it.entityClass) }

    internal fun entitiesOf(type: XdEntityType<*>): Sequence<Entity> {
        val session = TransientStoreSession.current
        val names = subtypes(type).map { it.entityType }.toMutableSet().apply { add(type.entityType) }
        return names.asSequence().flatMap { session.allOfType(it) }
    }

    internal fun classOf(entity: Entity): Class<*>? = nodes[entity.type]?.entityType?.entityClass

    /** Constructs a wrapper over a detached entity once, so that the class's delegates register their metadata. */
    internal fun probe(cls: Class<*>) {
        if (!XdEntity::class.java.isAssignableFrom(cls)) return
        val concrete = if (!Modifier.isAbstract(cls.modifiers)) cls
        else nodes.values.map { it.entityType.entityClass }.firstOrNull { cls.isAssignableFrom(it) && !Modifier.isAbstract(it.modifiers) }
        if (concrete == null || !probed.add(concrete)) return
        val typeName = nodes.values.firstOrNull { it.entityType.entityClass == concrete }?.entityType?.entityType ?: concrete.simpleName
        runCatching { construct(concrete, TransientStoreSession.current.detachedEntity(typeName)) }
    }
}

inline fun <reified T : XdEntity> Entity.toXd(): T = XdModel.toXd(this) as T
