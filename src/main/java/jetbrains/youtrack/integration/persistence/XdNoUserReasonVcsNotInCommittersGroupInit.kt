/*
 * Sets the given no-user reason's `messageKey` to `vcs.nouser.not_in_commiters_group` when it is
 * invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonVcsNotInCommittersGroupInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "vcs.nouser.not_in_commiters_group"
    }
}
