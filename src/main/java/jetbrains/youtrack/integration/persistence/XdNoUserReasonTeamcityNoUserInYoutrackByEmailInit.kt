/*
 * Sets the given no-user reason's `messageKey` to the `ChangeFormater` key for no YouTrack user
 * found by the committer's TeamCity email.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonTeamcityNoUserInYoutrackByEmailInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "ChangeFormater.Could_not_find_YouTrack_user_by_e-mail_registered_in_TeamCity_for_committer"
    }
}
