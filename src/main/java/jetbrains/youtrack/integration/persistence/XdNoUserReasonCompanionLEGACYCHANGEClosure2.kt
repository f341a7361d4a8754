package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonCompanionLEGACYCHANGEClosure2 : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "ChangeFormater.Legacy_issue_change"
    }
}
