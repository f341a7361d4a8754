/*
 * Wraps a persisted XdBuildProcessingOption as an enum-style entity, with xdEntity resolved
 * through entityDelegate.
 */
package jetbrains.youtrack.integration.gap.ci

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.integration.persistence.ci.XdBuildProcessingOption

open class BuildProcessingOption : EnumXdEntity() {
    override val xdEntity: XdBuildProcessingOption by entityDelegate()
}
