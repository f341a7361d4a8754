package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonCompanionGITHUBNOUSERINFOPROVIDEDClosure2 : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "github.nouser.no_info"
    }
}
