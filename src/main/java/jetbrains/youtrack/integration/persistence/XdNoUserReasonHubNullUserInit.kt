/*
 * Sets the reason's `messageKey` to `integration.nouser.hub`, shared with two other Hub
 * initializers.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonHubNullUserInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "integration.nouser.hub"
    }
}
