/*
 * Sets the reason's `messageKey` to `integration.nouser.hub`, a key other Hub initializers share.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonHubErrorForceSyncInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "integration.nouser.hub"
    }
}
