/*
 * Sets the given no-user reason's `messageKey` to `gogs.nouser.user_not_unique` when invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonGogsUserNotUniqueInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "gogs.nouser.user_not_unique"
    }
}
