/*
 * Stores a trigger's required cron expression as an entity and checks its syntax whenever the
 * entity is flushed.
 */
package jetbrains.youtrack.integration.persistence

import jetbrains.charisma.maintenance.cronValidator
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp

open class XdTriggerSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdTriggerSettings>("TriggerSettings", TransientStoreContainer)

    var cronExpression by xdRequiredStringProp()

    /**
     * An invalid expression makes the validator throw, failing the flush instead of storing it.
     */
    override fun beforeFlush() {
        cronValidator.assertValidCronExpression(cronExpression)
    }
}
