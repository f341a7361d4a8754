/*
 * REST view of a stored XdNoUserReason record whose identity is its byte code: the id getter turns
 * the code into decimal text, so code 2 yields id "2".
 */
package jetbrains.youtrack.integration.gap.vcs

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.metadata.byte
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.integration.persistence.XdNoUserReason

open class VcsUserBindingReason : DatabaseEntity() {

  override val xdEntity: XdNoUserReason by entityDelegate()

  override val id: String get() {
    return code.toString()
  }

  open val code: Byte by byte()

}
