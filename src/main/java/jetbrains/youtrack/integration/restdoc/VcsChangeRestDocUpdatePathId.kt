/*
 * Wraps the description of the change id path segment as a function that returns the description
 * unchanged.
 */
package jetbrains.youtrack.integration.restdoc

internal class VcsChangeRestDocUpdatePathId(private val changeIdDescription: String): () -> String {
    override fun invoke(): String {
        return changeIdDescription
    }

}
