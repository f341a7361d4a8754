package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonCompanionUPSOURCENOUSERClosure2 : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "upsource.nouser"
    }
}
