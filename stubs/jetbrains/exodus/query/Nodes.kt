// Stand-in for the YouTrack host: Xodus query tree nodes, evaluated directly against in-memory entities.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

abstract class NodeBase {
    abstract fun evaluate(entity: Entity): Boolean
}

class And(val left: NodeBase, val right: NodeBase) : NodeBase() {
    override fun evaluate(entity: Entity) = left.evaluate(entity) && right.evaluate(entity)
}

class Or(val left: NodeBase, val right: NodeBase) : NodeBase() {
    override fun evaluate(entity: Entity) = left.evaluate(entity) || right.evaluate(entity)
}

/** As in Xodus, a stored value is found only by a value of its own type (an Int 0 does not find a Long 0). */
class PropertyEqual(val name: String, val value: Comparable<*>?) : NodeBase() {
    override fun evaluate(entity: Entity) = rawValue(entity, name).let { valuesEqual(it, value) && (it == null || value == null || it.javaClass == value.javaClass) }
}

class PropertyNotNull(val name: String) : NodeBase() {
    override fun evaluate(entity: Entity) = rawValue(entity, name) != null
}

/** min <= value <= max */
class PropertyRange(val name: String, val min: Comparable<*>, val max: Comparable<*>) : NodeBase() {
    override fun evaluate(entity: Entity): Boolean {
        val v = rawValue(entity, name) ?: return false
        return compareValues(v, min) >= 0 && compareValues(v, max) <= 0
    }
}

/** Property value, or blob string, stored under [name]. */
fun rawValue(entity: Entity, name: String): Comparable<*>? = entity.getProperty(name) ?: entity.getBlobString(name)

fun normalizeValue(v: Any?): Any? = when (v) {
    is org.joda.time.ReadableInstant -> v.millis
    is Byte, is Short, is Int -> (v as Number).toLong()
    else -> v
}

fun valuesEqual(a: Any?, b: Any?): Boolean {
    val x = normalizeValue(a)
    val y = normalizeValue(b)
    if (x is Entity && y is Entity) return x.id == y.id
    return x == y
}

fun compareValues(a: Any?, b: Any?): Int {
    val x = normalizeValue(a)
    val y = normalizeValue(b)
    if (x is Number && y is Number && (x is Double || x is Float || y is Double || y is Float)) return x.toDouble().compareTo(y.toDouble())
    @Suppress("UNCHECKED_CAST")
    return (x as Comparable<Any>).compareTo(y as Any)
}
