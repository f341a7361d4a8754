/*
 * Sets the given no-user reason's `messageKey` to the `ChangeFormater` key about an error while
 * retrieving user information from TeamCity.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonTeamcityErrorRetrievingUserInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "ChangeFormater.Error_occured_while_retrieving_user_information_from_TeamCity_Contact_your_system_administrator"
    }
}
