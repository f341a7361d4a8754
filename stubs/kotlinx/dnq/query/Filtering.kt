// Stand-in for the YouTrack host: filter lambdas (FilteringContext, XdSearchingNode) and property-based query nodes.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.And
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.Or
import kotlinx.dnq.RequiredPropertyUndefinedException
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/** The already computed result of a filter condition. */
class XdSearchingNode(val value: Boolean) : NodeBase() {
    override fun evaluate(entity: Entity) = value
    infix fun and(other: XdSearchingNode) = XdSearchingNode(value && other.value)
    infix fun or(other: XdSearchingNode) = XdSearchingNode(value || other.value)
}

private fun norm(v: Any?): Any? = if (v is XdEntity) v.entity else v
private fun eqv(a: Any?, b: Any?) = jetbrains.exodus.query.valuesEqual(norm(a), norm(b))
private fun cmp(a: Any?, b: Any?): Int? = if (a == null || b == null) null else jetbrains.exodus.query.compareValues(a, b)

/** Receiver of `filter { }` lambdas: the operands are the real values read from the entity. */
object FilteringContext {
    infix fun <T> T.eq(value: T?): XdSearchingNode = XdSearchingNode(eqv(this, value))
    infix fun <T> T.ne(value: T?): XdSearchingNode = XdSearchingNode(!eqv(this, value))
    infix fun Comparable<*>?.le(value: Any?): XdSearchingNode = XdSearchingNode(cmp(this, value)?.let { it <= 0 } ?: false)
    infix fun String?.contains(value: String?): XdSearchingNode =
        XdSearchingNode(this != null && value != null && (this as CharSequence).contains(value as CharSequence, ignoreCase = true))
    infix fun XdQuery<*>.contains(entity: XdEntity?): XdSearchingNode =
        XdSearchingNode(entity != null && entities().any { it.id == entity.entity.id })
    fun XdQuery<*>.isNotEmpty(): XdSearchingNode = XdSearchingNode(entities().any())
}

// ------------------------------------------------------------ property-based nodes (outside filter lambdas)

/** The value of [property] read from the wrapper of [entity] (null when a required value is missing). */
@Suppress("UNCHECKED_CAST")
fun valueOf(property: KProperty1<*, *>, entity: Entity): Any? = try {
    (property as KProperty1<Any?, Any?>).get(XdModel.toXd(entity))
} catch (_: RequiredPropertyUndefinedException) {
    null
}

/** A node testing the value of a Kotlin property of the entity's wrapper. */
class XdPropertyNode(val property: KProperty1<*, *>, val test: (Any?) -> Boolean) : NodeBase() {
    override fun evaluate(entity: Entity) = test(valueOf(property, entity))
}

infix fun <R, T> KProperty1<R, T>.eq(value: T?): NodeBase = XdPropertyNode(this) { eqv(it, value) }
infix fun <R, T> KProperty1<R, T>.ne(value: T?): NodeBase = XdPropertyNode(this) { !eqv(it, value) }
infix fun <R, T : Comparable<*>?> KProperty1<R, T>.le(value: T): NodeBase = XdPropertyNode(this) { v -> cmp(v, value)?.let { it <= 0 } ?: false }

/** True when the to-many link holds [entity]. */
infix fun <R, T : XdEntity> KProperty1<R, XdQuery<T>>.contains(entity: T?): NodeBase =
    XdPropertyNode(this) { q -> entity != null && (q as XdQuery<*>?)?.entities()?.any { it.id == entity.entity.id } == true }

/** True when the linked entity matches [node]. */
infix fun <R, T : XdEntity?> KProperty1<R, T>.matches(node: NodeBase): NodeBase =
    XdPropertyNode(this) { it is XdEntity && node.evaluate(it.entity) }

/** [property] of an entity of [klass] equals [value]. */
fun <R : XdEntity, T> eq(property: KProperty1<R, T>, @Suppress("UNUSED_PARAMETER") klass: KClass<R>, value: XdEntity?): NodeBase =
    XdPropertyNode(property) { eqv(it, value) }

infix fun NodeBase.and(other: NodeBase): NodeBase = And(this, other)
infix fun NodeBase.or(other: NodeBase): NodeBase = Or(this, other)
@JvmName("andOf")
fun and(left: NodeBase, right: NodeBase): NodeBase = And(left, right)
@JvmName("orOf")
fun or(left: NodeBase, right: NodeBase): NodeBase = Or(left, right)
