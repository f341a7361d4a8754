/*
 * Sets the given no-user reason's `messageKey` to `integration.multiple_users.hub` when invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonHubMultipleUsersInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "integration.multiple_users.hub"
    }
}
