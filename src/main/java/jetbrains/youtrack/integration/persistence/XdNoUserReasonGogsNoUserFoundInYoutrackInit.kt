/*
 * Sets the given no-user reason's `messageKey` to `gogs.nouser.no_user_in_youtrack` when it is
 * invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonGogsNoUserFoundInYoutrackInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "gogs.nouser.no_user_in_youtrack"
    }
}
