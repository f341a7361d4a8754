package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.exodus.entitystore.Entity

// renders a linked entity by its id for the user link failure message
internal object XdAbstractVcsItemLinkedEntityId : (Entity) -> CharSequence {
  /**
   * Used as the join transform, so ids are separated by ", ".
   */
  override fun invoke(it: Entity): CharSequence = it.id.toString()
}
