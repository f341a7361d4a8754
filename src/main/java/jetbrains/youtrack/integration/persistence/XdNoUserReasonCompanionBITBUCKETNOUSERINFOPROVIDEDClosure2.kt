package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonCompanionBITBUCKETNOUSERINFOPROVIDEDClosure2 : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "bitbucket.nouser.no_info"
    }
}
