/*
 * Sets the given no-user reason's `messageKey` to `jenkins.user_not_unique` when invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonJenkinsUserNotUniqueInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "jenkins.user_not_unique"
    }
}
