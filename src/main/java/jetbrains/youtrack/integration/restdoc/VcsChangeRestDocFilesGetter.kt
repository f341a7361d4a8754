/*
 * Reads a change's `files` count as a non-null `Int`.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.integration.gap.vcs.VcsChange

internal object VcsChangeRestDocFilesGetter : (VcsChange) -> Int {
    override fun invoke(change: VcsChange) = change.files
}
