/*
 * Sets the given no-user reason's `messageKey` to `bitbucket_server.nouser.no_user_in_youtrack`,
 * the Bitbucket Server key, when invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonBitbucketServerNoUserFoundInYoutrackInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "bitbucket_server.nouser.no_user_in_youtrack"
    }
}
