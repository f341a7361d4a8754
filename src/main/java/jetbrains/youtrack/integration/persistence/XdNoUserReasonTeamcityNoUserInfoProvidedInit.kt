/*
 * Sets the given no-user reason's `messageKey` to the `ChangeFormater` key for no user information
 * from TeamCity.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonTeamcityNoUserInfoProvidedInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "ChangeFormater.No_user_information_provided_by_TeamCity"
    }
}
