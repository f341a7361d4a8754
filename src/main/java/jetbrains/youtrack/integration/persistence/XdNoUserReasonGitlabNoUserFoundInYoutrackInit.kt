/*
 * Sets the given no-user reason's `messageKey` to `gitlab.nouser.no_user_in_youtrack` when it is
 * invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonGitlabNoUserFoundInYoutrackInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "gitlab.nouser.no_user_in_youtrack"
    }
}
