/*
 * Sets the given no-user reason's `messageKey` to `gitea.nouser.user_not_unique` when invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonGiteaUserNotUniqueInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "gitea.nouser.user_not_unique"
    }
}
