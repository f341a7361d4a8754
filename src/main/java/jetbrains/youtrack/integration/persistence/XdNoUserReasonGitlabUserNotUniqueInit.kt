/*
 * Sets the given no-user reason's `messageKey` to `gitlab.nouser.user_not_unique` when invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonGitlabUserNotUniqueInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "gitlab.nouser.user_not_unique"
    }
}
