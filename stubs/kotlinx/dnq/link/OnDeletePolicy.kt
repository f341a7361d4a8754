// Stand-in for the YouTrack host: link delete policies and the many-to-one required link class.
package kotlinx.dnq.link

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdToOneLink
import kotlinx.dnq.query.XdMutableQuery
import kotlin.reflect.KProperty1

sealed class OnDeletePolicy {
    /** Deleting fails while the link is set. */
    object FAIL : OnDeletePolicy()
    /** The link is removed. */
    object CLEAR : OnDeletePolicy()
    /** The entity on the other end is deleted too. */
    object CASCADE : OnDeletePolicy()
    /** Like FAIL, with a message built from the entities still linked. */
    class FAIL_PER_TYPE(val message: (linkedEntities: List<Entity>, hasMore: Boolean) -> String) : OnDeletePolicy()
}

/** A required to-one link whose other end is a to-many link. */
class XdManyToOneRequiredLink<R : XdEntity, T : XdEntity>(
    entityType: XdEntityType<T>,
    oppositeProperty: KProperty1<T, XdMutableQuery<R>>,
    dbPropertyName: String?,
    dbOppositePropertyName: String?,
    onDelete: OnDeletePolicy,
    onTargetDelete: OnDeletePolicy
) : XdToOneLink<T>({ entityType }, dbPropertyName, true, onDelete, onTargetDelete, oppositeProperty, dbOppositePropertyName)
