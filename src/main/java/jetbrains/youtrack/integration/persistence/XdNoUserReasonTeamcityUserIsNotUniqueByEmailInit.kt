/*
 * Sets the given no-user reason's `messageKey` to the `ChangeFormater` key for several YouTrack
 * users matching the committer's TeamCity email.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonTeamcityUserIsNotUniqueByEmailInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "ChangeFormater.More_than_one_YouTrack_user_found_with_email_registered_in_TeamCity_for_committer"
    }
}
