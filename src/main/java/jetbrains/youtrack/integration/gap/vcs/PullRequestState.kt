/*
 * Wraps a stored XdPullRequestState value as an enumeration entity so that the REST layer can
 * expose it.
 */
package jetbrains.youtrack.integration.gap.vcs

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.gaprest.db.util.EnumXdEntity
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState

open class PullRequestState : EnumXdEntity() {
    override val xdEntity by entityDelegate<XdPullRequestState>()
}
