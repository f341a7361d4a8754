/*
 * Returns the change id description given at construction, unchanged, on every call.
 */
package jetbrains.youtrack.integration.restdoc

class VcsChangeDeletePathId(private val changeIdDescription: String) : () -> String {
    override fun invoke(): String {
        return changeIdDescription
    }
}
