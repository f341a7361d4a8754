package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.integration.gap.vcs.VcsChange

internal object VcsChangeRestDocClosure1x1x4 : (VcsChange) -> Long {
    override fun invoke(change: VcsChange) = change.date
}
