/*
 * Sets the given no-user reason's `messageKey` to `bitbucket.nouser.no_raw_email` when invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonBitbucketNoRawEmailInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "bitbucket.nouser.no_raw_email"
    }
}
