/*
 * Exposes a persisted XdNoUserReason enum value over REST, together with its byte code.
 */
package jetbrains.youtrack.integration.gap.vcs

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.metadata.byte
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.integration.persistence.XdNoUserReason

open class NoUserReason : EnumXdEntity() {
    override val xdEntity: XdNoUserReason by entityDelegate()

    val code: Byte by byte()
}
