/*
 * Sets the given no-user reason's `messageKey` to `ChangeFormater.Legacy_issue_change` when
 * invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonLegacyChangeInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "ChangeFormater.Legacy_issue_change"
    }
}
