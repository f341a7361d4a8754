/*
 * Sets the given no-user reason's `messageKey` to `space.nouser.no_email` when invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonSpaceNoEmailInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "space.nouser.no_email"
    }
}
