package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonCompanionGITHUBUSERNOTUNIQUEClosure2 : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "github.nouser.user_not_unique"
    }
}
