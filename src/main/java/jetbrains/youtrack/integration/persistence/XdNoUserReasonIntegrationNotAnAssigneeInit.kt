/*
 * Sets the given no-user reason's `messageKey` to `integration.user_is_not_an_assignee` when it is
 * invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonIntegrationNotAnAssigneeInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "integration.user_is_not_an_assignee"
    }
}
