/*
 * Sets the given no-user reason's `messageKey` to `bitbucket.nouser.no_user_in_youtrack` when it
 * is invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonBitbucketNoUserFoundInYoutrackInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "bitbucket.nouser.no_user_in_youtrack"
    }
}
