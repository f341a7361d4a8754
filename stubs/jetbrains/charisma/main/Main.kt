// Stand-in for the YouTrack host: the delegate that gives a REST entity its Xd entity, and nullable long values.
package jetbrains.charisma.main

import jetbrains.gap.resource.metadata.SimpleProperty
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlin.reflect.KProperty

/** Reads the Xd entity of the stored entity a database entity stands for. */
class XdEntityDelegate<X : XdEntity> {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): X = XdModel.toXd(thisRef.entity) as X
}

/** `override val xdEntity: XdX by entityDelegate()`; [owner] is accepted and not needed. */
@Suppress("UNUSED_PARAMETER")
fun <X : XdEntity> entityDelegate(owner: Any? = null): XdEntityDelegate<X> = XdEntityDelegate()

/** A nullable Long value. */
fun long_nullable() = SimpleProperty<Long?>(null) { (it as Number?)?.toLong() }
