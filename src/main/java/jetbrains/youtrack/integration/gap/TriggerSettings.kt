/*
 * Presents stored trigger settings as an API entity whose one editable field is a cron expression.
 * Viewing needs project update permission, while changing it needs the broader admin update
 * permission.
 */
package jetbrains.youtrack.integration.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.integration.persistence.XdTriggerSettings

open class TriggerSettings : DatabaseEntity(), Secured {
    override val xdEntity: XdTriggerSettings by entityDelegate()

    override fun isAccessible(): Boolean = security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT)

    override fun canUpdate(): Boolean = security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)

    var cronExpression: String? by string()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)

        // The inherited fields are copied first, then the cron expression is applied from the
        // incoming entity.
        apply(that, TriggerSettings::cronExpression)
    }
}
