/*
 * Reads the `id` of a `VcsUnresolvedUser`; the result may be null.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.integration.gap.VcsUnresolvedUser

internal object VcsChangeRestDocAuthorIdGetter : (VcsUnresolvedUser) -> String? {
    override fun invoke(user: VcsUnresolvedUser) = user.id
}
