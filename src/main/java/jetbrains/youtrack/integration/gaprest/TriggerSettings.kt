/*
 * Exposes stored trigger settings as a secured REST entity whose one editable field is the cron
 * expression. updateFrom copies it after the base update. Reading requires admin read permission
 * and updating requires admin update permission, both checked against the logged-in user.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.integration.persistence.XdTriggerSettings
import kotlinx.dnq.toXd

class TriggerSettings : DatabaseEntity(), Secured {
    override val xdEntity: XdTriggerSettings
        get() = entity.toXd()

    var cronExpression: String? by string(this)

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(this, that, TriggerSettings::cronExpression)
    }

    override fun canAccess() = hasPermission(loggedInUser, Permission.ADMIN_READ_APP)
    override fun canUpdate() = hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)
}
