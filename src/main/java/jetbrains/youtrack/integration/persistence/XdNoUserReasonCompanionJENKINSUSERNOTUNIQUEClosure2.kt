package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonCompanionJENKINSUSERNOTUNIQUEClosure2 : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "jenkins.user_not_unique"
    }
}
