package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.integration.gap.vcs.VcsChange

internal object VcsChangeRestDocClosure1x1x8 : (VcsChange) -> Int {
    override fun invoke(change: VcsChange) = change.files
}
