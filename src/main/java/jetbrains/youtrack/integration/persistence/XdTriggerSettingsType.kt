/*
 * Singleton entity type whose one instance starts with a default cron schedule.
 */
package jetbrains.youtrack.integration.persistence

import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.singleton.XdSingletonEntityType

open class XdTriggerSettingsType<XD : XdTriggerSettings>(name: String) : XdSingletonEntityType<XD>(name, TransientStoreContainer) {
    override fun XD.initSingleton() {
        // Quartz-style cron: fires every ten minutes, at second zero.
        cronExpression = "0 0/10 * * * ?"
    }
}
