/*
 * Sets the given no-user reason's `messageKey` to `bitbucket_server.nouser.user_not_unique` when
 * it is invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonBitbucketServerUserNotUniqueInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "bitbucket_server.nouser.user_not_unique"
    }
}
