/*
 * Sets the given no-user reason's `messageKey` to `github.nouser.user_not_unique` when invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonGithubUserNotUniqueInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "github.nouser.user_not_unique"
    }
}
