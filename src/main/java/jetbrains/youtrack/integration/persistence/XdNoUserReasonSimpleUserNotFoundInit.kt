/*
 * Sets the given no-user reason's `messageKey` to `simple.nouser.not_found` when invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonSimpleUserNotFoundInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "simple.nouser.not_found"
    }
}
