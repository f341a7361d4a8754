/*
 * Reads a change's `fetched` date, which is a nullable `Long`, unlike `date`.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.integration.gap.vcs.VcsChange

internal object VcsChangeRestDocFetchedGetter : (VcsChange) -> Long? {
    override fun invoke(change: VcsChange) = change.fetched
}
