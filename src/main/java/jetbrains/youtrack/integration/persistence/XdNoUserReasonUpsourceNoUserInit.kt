/*
 * Sets the given no-user reason's `messageKey` to `upsource.nouser` when invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonUpsourceNoUserInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "upsource.nouser"
    }
}
