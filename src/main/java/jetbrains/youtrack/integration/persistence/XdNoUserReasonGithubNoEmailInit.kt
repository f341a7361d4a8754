/*
 * Sets the given no-user reason's `messageKey` to `github.nouser.no_email` when invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonGithubNoEmailInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "github.nouser.no_email"
    }
}
