/*
 * Sets the given no-user reason's `messageKey` to the `ChangeFormater` key for a TeamCity
 * committer without an email.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonTeamcityNoEmailForThatUserInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "ChangeFormater.No_email_specified_for_the_user_committer_in_TeamCity"
    }
}
