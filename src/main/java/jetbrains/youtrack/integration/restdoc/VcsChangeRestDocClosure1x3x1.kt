package jetbrains.youtrack.integration.restdoc

internal object VcsChangeRestDocClosure1x3x1 : () -> String {
    override fun invoke() = "Issue VCS Changes"
}
