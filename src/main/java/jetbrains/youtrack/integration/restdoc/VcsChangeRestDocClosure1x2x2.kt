package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.integration.gap.VcsUnresolvedUser

internal object VcsChangeRestDocClosure1x2x2 : (VcsUnresolvedUser) -> String? {
    override fun invoke(user: VcsUnresolvedUser) = user.id
}
