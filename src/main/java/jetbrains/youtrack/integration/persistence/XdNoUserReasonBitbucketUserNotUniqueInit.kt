/*
 * Sets the given no-user reason's `messageKey` to `bitbucket.nouser.user_not_unique` when it is
 * invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonBitbucketUserNotUniqueInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "bitbucket.nouser.user_not_unique"
    }
}
