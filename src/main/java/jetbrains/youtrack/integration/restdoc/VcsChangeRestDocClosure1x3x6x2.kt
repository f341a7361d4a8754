package jetbrains.youtrack.integration.restdoc

internal class VcsChangeRestDocClosure1x3x6x2(private val changeIdDescription: String): () -> String {
    override fun invoke(): String {
        return changeIdDescription
    }

}
