// Stand-in for the YouTrack host: plain-object views of payloads, type ids and field validation errors.
package jetbrains.gap.resource.pojo

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.payloadOf
import jetbrains.gap.resource.typeIdOf
import jetbrains.youtrack.spring.runtime.YouTrackHost
import javax.ws.rs.BadRequestException
import kotlin.reflect.KType
import kotlin.reflect.KProperty
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.jvmErasure

/** A sent object as a map of its values (nested objects are maps too). */
interface POJO {
    val map: Map<String, Any?>
}

/** The type id the host gives an entity class instead of its simple name. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class CustomTypeId(val id: String)

/** A value of [field] of [type] that the host rejects with the error [code] (400). */
class FieldException(val field: String, val type: Class<*>, val code: String) :
    BadRequestException("Field ${type.simpleName}.$field: $code")

/**
 * Makes a payload of [cls] from this map (the value of the property [p] in a sent object):
 * every entry becomes a sent value; a nested map becomes a payload of the property's entity type, or of the subclass
 * its `$type` names.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Map<String, Any?>.adaptMapProp(cls: Class<T>, p: KProperty<*>): T? {
    if (!Entity::class.java.isAssignableFrom(cls)) return null
    return adaptMap(cls as Class<out Entity>) as T
}

private fun adaptMap(declared: Class<out Entity>, map: Map<String, Any?>): Entity {
    val cls = (map["\$type"] as String?)?.let { typeId -> namedClass(declared, typeId) } ?: declared
    val result = payloadOf(cls)
    val props = cls.kotlin.memberProperties.associateBy { it.name }
    for ((key, value) in map - "\$type") {
        result.setPayloadValue(key, adaptValue(value, props[key]?.returnType))
    }
    return result
}

private val namedClasses = java.util.concurrent.ConcurrentHashMap<Pair<Class<*>, String>, Class<out Entity>>()

/** The class of type id [typeId] among [declared] and its subclasses (found by a scan of its root package). */
private fun namedClass(declared: Class<out Entity>, typeId: String): Class<out Entity>? = namedClasses.getOrPut(declared to typeId) {
    (listOf(declared) + YouTrackHost.findClasses(declared, listOf(declared.packageName.substringBefore('.'))))
        .firstOrNull { typeIdOf(it) == typeId } ?: return null
}

@Suppress("UNCHECKED_CAST")
private fun adaptValue(value: Any?, type: KType?): Any? {
    val target = type?.jvmErasure ?: return value
    return when {
        value is Map<*, *> && Entity::class.java.isAssignableFrom(target.java) ->
            adaptMap(target.java as Class<out Entity>, value as Map<String, Any?>)
        value is Collection<*> -> value.map { adaptValue(it, type.arguments.firstOrNull()?.type) }
        else -> value
    }
}

private fun <T : Entity> Map<String, Any?>.adaptMap(cls: Class<T>): Entity = adaptMap(cls, this)
