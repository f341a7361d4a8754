/*
 * Exposes a VCS user-binding reason backed by XdNoUserReason, and its stored code doubles as the
 * resource id.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.gap.resource.metadata.byte
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.integration.persistence.XdNoUserReason

import kotlinx.dnq.toXd

open class VcsUserBindingReason : DatabaseEntity() {

    override val xdEntity: XdNoUserReason
        get() {
            return (entity.toXd() as XdNoUserReason)
        }

    override val id: String
        get() = xdEntity.code.toString()


    open val code by byte()
}
