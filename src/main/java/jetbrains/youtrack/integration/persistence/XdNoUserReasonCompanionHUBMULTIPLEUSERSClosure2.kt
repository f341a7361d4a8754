package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonCompanionHUBMULTIPLEUSERSClosure2 : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "integration.multiple_users.hub"
    }
}
