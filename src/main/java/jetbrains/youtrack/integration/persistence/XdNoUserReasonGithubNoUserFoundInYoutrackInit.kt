/*
 * Sets the given no-user reason's `messageKey` to `github.nouser.no_user_in_youtrack` when it is
 * invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonGithubNoUserFoundInYoutrackInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "github.nouser.no_user_in_youtrack"
    }
}
