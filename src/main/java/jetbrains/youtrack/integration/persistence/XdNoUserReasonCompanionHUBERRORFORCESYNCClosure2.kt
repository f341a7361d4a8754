package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonCompanionHUBERRORFORCESYNCClosure2 : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "integration.nouser.hub"
    }
}
