/*
 * Sets the given no-user reason's `messageKey` to `bitbucket.nouser.no_email` when invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonBitbucketNoUserByEmailInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "bitbucket.nouser.no_email"
    }
}
