package jetbrains.youtrack.integration.restdoc

internal object VcsChangeRestDocClosure1x3x4x3x1 : () -> String {
    override fun invoke() = "https://example.youtrack.cloud/api/issues/NP-5/vcsChanges?fields=id,date,fetched,files,author(login),text,version,state"
}
