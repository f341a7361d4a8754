/*
 * Sets the given no-user reason's `messageKey` to `jenkins.no_user_found` when invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonJenkinsNoUserInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "jenkins.no_user_found"
    }
}
