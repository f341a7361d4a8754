/*
 * Returns the description string given at construction each time it is invoked.
 */
package jetbrains.youtrack.integration.restdoc

internal class GetChangeIdDescription(private val changeIdDescription: String) : () -> String {
    override fun invoke() = changeIdDescription
}
