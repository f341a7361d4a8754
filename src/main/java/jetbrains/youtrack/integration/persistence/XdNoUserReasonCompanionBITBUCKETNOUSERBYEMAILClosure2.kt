package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonCompanionBITBUCKETNOUSERBYEMAILClosure2 : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "bitbucket.nouser.no_email"
    }
}
