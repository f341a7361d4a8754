// Stand-in for the YouTrack host: what the REST layer sends back for an entity (fields, filters, nested entities by id).
package jetbrains.gap.resource

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.metadata.EntityProperty
import jetbrains.gap.resource.pojo.CustomTypeId
import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter

private val hidden = setOf("xdEntity", "entity", "map", "payloadValues", "isPayload")

/** The REST delegate behind [prop] of this entity, if it has one. */
fun Entity.delegateOf(prop: KProperty1<out Entity, *>): EntityProperty<*>? = runCatching {
    @Suppress("UNCHECKED_CAST")
    (prop as KProperty1<Entity, *>).also { it.isAccessible = true }.getDelegate(this) as? EntityProperty<*>
}.getOrNull()

/** Whether the host shows [prop] of this entity (its delegate's filter passes). */
fun Entity.isVisible(prop: KProperty1<out Entity, *>): Boolean =
    delegateOf(prop)?.isVisible(this, prop) ?: true

/** The type id the host writes as `$type`. */
val Entity.typeId: String get() = typeIdOf(javaClass)

fun typeIdOf(cls: Class<*>): String = cls.kotlin.findAnnotation<CustomTypeId>()?.id ?: cls.simpleName

/**
 * The entity as the host serializes it: `$type`, `id` and the public properties named in [fields] (all when empty),
 * leaving out filtered ones and @JsonIgnore ones; nested entities become `{$type, id}` and inaccessible ones are left out.
 */
fun Entity.toMap(vararg fields: String): Map<String, Any?> {
    val result = LinkedHashMap<String, Any?>()
    result["\$type"] = typeId
    runCatching { id }.getOrNull()?.let { result["id"] = it }
    val props = javaClass.kotlin.memberProperties
        .filter { it.visibility == KVisibility.PUBLIC && it.name !in hidden && it.name != "id" }
        .filter { fields.isEmpty() || it.name in fields }
        .filter { p -> p.javaGetter?.isAnnotationPresent(JsonIgnore::class.java) != true && p.javaField?.isAnnotationPresent(JsonIgnore::class.java) != true }
    for (p in props.sortedBy { it.name }) {
        if (!isVisible(p)) continue
        result[p.name] = serializeValue(p.get(this))
    }
    return result
}

private fun serializeValue(value: Any?): Any? = when (value) {
    is Entity -> if (value.canAccess()) mapOf("\$type" to value.typeId, "id" to runCatching { value.id }.getOrNull()) else null
    is Collection<*> -> value.filter { it !is Entity || it.canAccess() }.map { serializeValue(it) }
    else -> value
}
