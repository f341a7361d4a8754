/*
 * Sets the given no-user reason's `messageKey` to `bitbucket.nouser.no_info` when it is invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonBitbucketNoUserInfoProvidedInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "bitbucket.nouser.no_info"
    }
}
