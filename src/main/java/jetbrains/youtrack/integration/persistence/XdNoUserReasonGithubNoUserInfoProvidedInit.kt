/*
 * Sets the given no-user reason's `messageKey` to `github.nouser.no_info` when invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonGithubNoUserInfoProvidedInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "github.nouser.no_info"
    }
}
