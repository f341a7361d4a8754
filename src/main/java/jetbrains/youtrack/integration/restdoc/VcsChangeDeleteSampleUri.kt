/*
 * Supplies the fixed example URI for the delete endpoint's sample exchange.
 */
package jetbrains.youtrack.integration.restdoc

object VcsChangeDeleteSampleUri : () -> String {
    override fun invoke(): String {
        return "https://example.youtrack.cloud/api/issues/NP-5/vcsChanges/127-27"
    }
}
