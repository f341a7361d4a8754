/*
 * Sets the given no-user reason's `messageKey` to `gitea.nouser.no_user_in_youtrack` when it is
 * invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonGiteaNoUserFoundInYoutrackInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "gitea.nouser.no_user_in_youtrack"
    }
}
