// Stand-in for the YouTrack host: metadata of declared properties and links (db names, required/unique, delete policies).
package kotlinx.dnq

import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlin.jvm.internal.CallableReference
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaGetter

enum class XdPropertyKind { PROPERTY, BLOB, LINK_ONE, LINK_MANY }

class XdPropertyMeta(
    val name: String,
    val dbName: String,
    val kind: XdPropertyKind,
    val required: Boolean = false,
    val unique: Boolean = false,
    /** null: not given (CLEAR for onDelete; for onTargetDelete CLEAR on a two-way link, FAIL otherwise). */
    val onDelete: OnDeletePolicy? = null,
    val onTargetDelete: OnDeletePolicy? = null,
    val opposite: XdOpposite? = null
) {
    /** The class (or file facade) that declares the property; for extension properties, the receiver class. */
    var declaringClass: Class<*>? = null
        internal set
}

/** The other end of a two-way link, resolved lazily. */
class XdOpposite(private val property: KProperty<*>?, private val givenDbName: String?) {
    val dbName: String by lazy { givenDbName ?: XdPropertyRegistry.dbNameOf(property!!) }
    val isMany: Boolean by lazy { XdPropertyRegistry.isMany(property!!) }
}

/** Filled by the delegates' provideDelegate, i.e. whenever a wrapper is constructed or a file with extension properties is loaded. */
object XdPropertyRegistry {
    private val byClass = java.util.concurrent.ConcurrentHashMap<Class<*>, MutableMap<String, XdPropertyMeta>>()
    private val extensions = java.util.concurrent.CopyOnWriteArrayList<Pair<Class<*>, XdPropertyMeta>>()
    private val byKotlinName = java.util.concurrent.ConcurrentHashMap<String, MutableSet<XdPropertyMeta>>()
    private val loaded = java.util.concurrent.ConcurrentHashMap.newKeySet<Class<*>>()

    fun register(thisRef: Any?, property: KProperty<*>, meta: XdPropertyMeta) {
        val owner = ownerClass(property)
        if (thisRef != null) {
            val map = byClass.getOrPut(thisRef.javaClass) { java.util.concurrent.ConcurrentHashMap() }
            if (map.containsKey(meta.dbName)) return
            meta.declaringClass = owner ?: thisRef.javaClass
            map[meta.dbName] = meta
        } else {
            val receiver = runCatching {
                (property.parameters.firstOrNull()?.type?.classifier as? KClass<*>)?.java
            }.getOrNull() ?: return
            if (extensions.any { it.first == receiver && it.second.dbName == meta.dbName }) return
            meta.declaringClass = owner
            extensions.add(receiver to meta)
        }
        byKotlinName.getOrPut(property.name) { java.util.concurrent.ConcurrentHashMap.newKeySet() }.add(meta)
    }

    /** Metadata of all properties of an Xd class (members and registered extensions). */
    fun metasOf(xdClass: Class<*>): List<XdPropertyMeta> =
        (byClass[xdClass]?.values?.toList() ?: emptyList()) +
            extensions.filter { it.first.isAssignableFrom(xdClass) }.map { it.second }

    fun meta(xdClass: Class<*>?, dbName: String): XdPropertyMeta? {
        if (xdClass == null) return null
        return byClass[xdClass]?.get(dbName)
            ?: extensions.firstOrNull { it.first.isAssignableFrom(xdClass) && it.second.dbName == dbName }?.second
    }

    private fun find(property: KProperty<*>): XdPropertyMeta? {
        val owner = ownerClass(property)
        return byKotlinName[property.name]?.firstOrNull {
            val d = it.declaringClass
            owner == null || d == null || d.isAssignableFrom(owner) || owner.isAssignableFrom(d)
        }
    }

    private fun lookup(property: KProperty<*>): XdPropertyMeta? {
        find(property)?.let { return it }
        val owner = ownerClass(property) ?: return null
        if (loaded.add(owner)) {
            if (XdEntity::class.java.isAssignableFrom(owner)) XdModel.probe(owner)
            else runCatching { Class.forName(owner.name, true, owner.classLoader) }
        }
        return find(property)
    }

    /** The db name of a property: the one given to its delegate, else its Kotlin name. */
    fun dbNameOf(property: KProperty<*>): String = lookup(property)?.dbName ?: property.name

    fun isMany(property: KProperty<*>): Boolean {
        lookup(property)?.let { return it.kind == XdPropertyKind.LINK_MANY }
        val cls = runCatching { (property.returnType.classifier as? KClass<*>)?.java }.getOrNull()
        return cls != null && XdQuery::class.java.isAssignableFrom(cls)
    }

    /** The class or file facade declaring [property]. */
    fun ownerClass(property: KProperty<*>): Class<*>? {
        (property as? CallableReference)?.let { ref ->
            runCatching { (ref.owner as? ClassBasedDeclarationContainer)?.jClass }.getOrNull()?.let { return it }
        }
        return runCatching { property.getter.property.javaGetter?.declaringClass }.getOrNull()
    }
}
