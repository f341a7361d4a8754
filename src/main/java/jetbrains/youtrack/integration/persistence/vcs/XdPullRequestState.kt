package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType

/**
 * The state of a pull request and of its changes.
 */
class XdPullRequestState(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdPullRequestState>("PullRequestState", TransientStoreContainer) {
        val OPEN by enumField {}
    }
}
