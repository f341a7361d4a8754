package jetbrains.youtrack.integration.restdoc

internal object VcsChangeRestDocClosure1x2x3x2 : () -> Boolean {
    override fun invoke() = true
}
