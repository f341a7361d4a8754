/*
 * Sets the given no-user reason's `messageKey` to `gitlab.nouser.no_info` when invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonGitlabNoUserInfoProvidedInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "gitlab.nouser.no_info"
    }
}
