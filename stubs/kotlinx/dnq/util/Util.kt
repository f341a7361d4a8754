// Stand-in for the YouTrack host: Xodus-DNQ utilities (db names, change inspection, cached delegate provider).
package kotlinx.dnq.util

import jetbrains.exodus.database.SnapshotEntity
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientStoreSession
import kotlinx.dnq.RequiredPropertyUndefinedException
import kotlinx.dnq.XdDelegate
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdPropertyMeta
import kotlinx.dnq.XdPropertyRegistry
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance

fun KProperty<*>.getDBName(): String = XdPropertyRegistry.dbNameOf(this)

val KProperty<*>.dbName: String get() = getDBName()

/** The live entity behind a wrapper (for a snapshot wrapper: the entity it was taken of). */
fun XdEntity.reattach(): TransientEntity = TransientStoreSession.current.resolve(entity)

fun <R : XdEntity> R.isDefined(property: KProperty1<R, *>): Boolean {
    val name = property.getDBName()
    val e = entity
    return e.getProperty(name) != null || e.getBlobString(name) != null || e.getLinks(name).any()
}

fun <R : XdEntity> R.hasChanges(property: KProperty1<R, *>): Boolean = reattach().hasChanges(property.getDBName())

/** The value at the last flush (the current one when unchanged). */
@Suppress("UNCHECKED_CAST")
fun <R : XdEntity, T> R.getOldValue(property: KProperty1<R, T>): T? {
    val live = reattach()
    val target = if (live.isNew || !hasChanges(property)) this else XdModel.toXd(SnapshotEntity(live)) as R
    return target.getSafe(property)
}

/** The value, or null when a required value is not set. */
fun <R : XdEntity, T> R.getSafe(property: KProperty1<R, T>): T? = try {
    property.get(this)
} catch (_: RequiredPropertyUndefinedException) {
    null
}

@Suppress("UNCHECKED_CAST")
val <T : XdEntity> KClass<T>.entityType: XdEntityType<T>
    get() = (companionObjectInstance ?: XdModel.entityTypes.first { it.entityClass == java }) as XdEntityType<T>

/** A delegate created at first use by [init]. */
class XdPropertyCachedProvider<T>(private val init: () -> XdDelegate<T>) : XdDelegate<T>() {
    private val delegate by lazy(init)

    override fun meta(property: KProperty<*>): XdPropertyMeta = delegate.meta(property)
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): T = delegate.getValue(thisRef, property)
    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) = delegate.setValue(thisRef, property, value)
}
