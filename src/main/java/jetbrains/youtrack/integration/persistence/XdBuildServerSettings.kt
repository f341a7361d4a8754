/*
 * Declares build-server trigger settings, stored under the entity type name given to the
 * companion.
 */
package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity

class XdBuildServerSettings(entity: Entity) : XdTriggerSettings(entity) {
    companion object : XdTriggerSettingsType<XdBuildServerSettings>("TeamcityServerSettings")
}
