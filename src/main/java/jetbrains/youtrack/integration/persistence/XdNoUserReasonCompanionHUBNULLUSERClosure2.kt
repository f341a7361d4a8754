package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonCompanionHUBNULLUSERClosure2 : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "integration.nouser.hub"
    }
}
