package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonCompanionTEAMCITYNOUSERClosure2 : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "ChangeFormater.User_could_not_be_found_in_TeamCity"
    }
}
