package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonCompanionJENKINSNOUSERClosure2 : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "jenkins.no_user_found"
    }
}
