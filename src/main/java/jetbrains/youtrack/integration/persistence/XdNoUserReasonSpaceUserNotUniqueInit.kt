/*
 * Sets the given no-user reason's `messageKey` to `space.nouser.user_not_unique` when invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonSpaceUserNotUniqueInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "space.nouser.user_not_unique"
    }
}
