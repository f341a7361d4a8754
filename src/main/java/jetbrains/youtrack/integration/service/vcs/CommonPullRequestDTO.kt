/*
 * Base data holder for pull requests from a VCS processor, with mutable fields filled in by
 * subclasses or callers. Equality and hashing use the persisted pull request in source when it is
 * set, and otherwise fall back to id.
 */
package jetbrains.youtrack.integration.service.vcs

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import jetbrains.youtrack.integration.service.UserResolution

abstract class CommonPullRequestDTO(
    processor: XdVcsChangeProcessor, state: XdPullRequestState,
    var authorResolution: UserResolution, var changedByUserResolution: UserResolution
) {

    var id: String? = null
    var title: String? = null
    var description: String? = null
    var createdDate: Long? = null
    var files = 0
    var branch: String? = null
    var source: XdPullRequest? = null
    var state: XdPullRequestState? = state
    var processor: XdVcsChangeProcessor? = processor

    /**
     * With no source, a null id hashes to 0, so DTOs lacking both source and id share one hash.
     */
    override fun hashCode(): Int {
        return if (source != null) {
            source.hashCode()
        } else id.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other !is CommonPullRequestDTO) {
            return false
        }
        // With no source, equality needs the same concrete class and equal ids. For example, two
        // instances of one subclass with id "42" are equal.
        return if (source == null) {
            other.javaClass == javaClass && other.id == id
        } else source == other.source
    }

}
