/*
 * Wraps a stored no-user-reason enum value for REST, converting its entity to XdNoUserReason on
 * each access and exposing a byte code.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.byte
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import kotlinx.dnq.toXd

open class NoUserReason : EnumXdEntity() {

    override val xdEntity: XdNoUserReason
        get() = (entity as Entity).toXd<XdNoUserReason>()

    val code by byte()

}
