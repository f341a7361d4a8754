/*
 * Sets the given no-user reason's `messageKey` to `space.nouser.no_user_in_youtrack` when it is
 * invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonSpaceNoUserFoundInYoutrackInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "space.nouser.no_user_in_youtrack"
    }
}
