// Stand-in for the YouTrack host: Xodus-DNQ queries as in-memory, re-evaluable sequences, and their operations.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlin.reflect.KProperty1

/** A query: re-evaluated each time it is iterated. */
interface XdQuery<out T : XdEntity> {
    val queryType: XdEntityType<T>
    fun entities(): Sequence<Entity>
}

interface XdMutableQuery<T : XdEntity> : XdQuery<T> {
    fun add(entity: T)
    fun remove(entity: T)
    fun clear()
}

/**
 * Unlike Xodus-DNQ, whose queries run in the database, this stub keeps a query as a lambda that is
 * run again in memory on each call to entities().
 */
class XdQueryImpl<T : XdEntity>(private val type: () -> XdEntityType<T>, private val source: () -> Sequence<Entity>) : XdQuery<T> {
    override val queryType: XdEntityType<T> get() = type()
    override fun entities(): Sequence<Entity> = source()
}

private fun <T : XdEntity> XdQuery<T>.derive(source: () -> Sequence<Entity>): XdQuery<T> = XdQueryImpl({ queryType }, source)

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entities().map { XdModel.toXd(it) as T }
fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = Iterable { asSequence().iterator() }
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()
fun <T : XdEntity> XdQuery<T>.first(): T = asSequence().firstOrNull() ?: throw NoSuchElementException("Query is empty")
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()
fun XdQuery<*>.size(): Int = entities().count()
fun XdQuery<*>.any(): Boolean = entities().any()
fun XdQuery<*>.isEmpty(): Boolean = entities().none()
fun XdQuery<*>.isNotEmpty(): Boolean = entities().any()
val XdQuery<*>.isEmpty: Boolean @JvmName("isEmptyProperty") get() = isEmpty()
val XdQuery<*>.isNotEmpty: Boolean @JvmName("isNotEmptyProperty") get() = isNotEmpty()
operator fun XdQuery<*>.contains(entity: XdEntity?): Boolean = entity != null && entities().any { it.id == entity.entity.id }

private fun ids(q: XdQuery<*>) = q.entities().map { it.id }.toSet()

fun <T : XdEntity> XdQuery<T>.intersect(other: XdQuery<T>): XdQuery<T> = derive { val o = ids(other); entities().filter { it.id in o } }
fun <T : XdEntity> XdQuery<T>.exclude(other: XdQuery<T>): XdQuery<T> = derive { val o = ids(other); entities().filter { it.id !in o } }
fun <T : XdEntity> XdQuery<T>.exclude(entity: T?): XdQuery<T> = derive { entities().filter { it.id != entity?.entity?.id } }
fun <T : XdEntity> XdQuery<T>.drop(n: Int): XdQuery<T> = derive { entities().drop(n) }
fun <T : XdEntity> XdQuery<T>.take(n: Int): XdQuery<T> = derive { entities().take(n) }

/** Sorted by the property's value (nulls first when ascending). */
fun <T : XdEntity, V : Comparable<*>?> XdQuery<T>.sortedBy(property: KProperty1<T, V>, asc: Boolean): XdQuery<T> = derive {
    val keyed = entities().map { it to valueOf(property, it) }.toList()
    val comparator = Comparator<Pair<Entity, Any?>> { a, b ->
        when {
            a.second == null && b.second == null -> 0
            a.second == null -> -1
            b.second == null -> 1
            else -> jetbrains.exodus.query.compareValues(a.second, b.second)
        }
    }
    (if (asc) keyed.sortedWith(comparator) else keyed.sortedWith(comparator.reversed())).map { it.first }.asSequence()
}

/** Entities for which [clause] (evaluated against each of them) is true. */
@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> = derive {
    // Unlike Xodus-DNQ, which runs a filter lambda to build a database query, this stub runs the
    // clause on each entity's wrapper, and a missing required value makes that entity fail the
    // filter.
    entities().filter { e ->
        try {
            FilteringContext.clause(XdModel.toXd(e) as T).value
        } catch (_: kotlinx.dnq.RequiredPropertyUndefinedException) {
            false
        }
    }
}

fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = derive { entities().filter { node.evaluate(it) } }

@JvmName("queryOf")
fun <T : XdEntity> query(query: XdQuery<T>, node: NodeBase): XdQuery<T> = query.query(node)

@Suppress("UNCHECKED_CAST")
private fun <T : XdEntity> targetType(property: KProperty1<*, *>): XdEntityType<T> {
    val cls = (property.returnType.classifier as kotlin.reflect.KClass<*>).java
    return XdModel.entityTypes.first { it.entityClass == cls } as XdEntityType<T>
}

fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: Iterable<T>) = entities.toList().forEach { add(it) }
fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: XdQuery<T>) = entities.toList().forEach { add(it) }

fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = XdQueryImpl({ this }) { emptySequence() }


