/*
 * Sets the given no-user reason's `messageKey` to the `ChangeFormater` key for a user not found in
 * TeamCity.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonTeamcityNoUserInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "ChangeFormater.User_could_not_be_found_in_TeamCity"
    }
}
