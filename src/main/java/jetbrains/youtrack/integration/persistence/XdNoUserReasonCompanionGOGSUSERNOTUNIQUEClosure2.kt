package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonCompanionGOGSUSERNOTUNIQUEClosure2 : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "gogs.nouser.user_not_unique"
    }
}
