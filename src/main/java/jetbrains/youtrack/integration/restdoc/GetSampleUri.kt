/*
 * Supplies the fixed example request URI for one issue's VCS change, with a fields query naming
 * the attributes returned.
 */
package jetbrains.youtrack.integration.restdoc

internal object GetSampleUri : () -> String {
    override fun invoke() = "https://example.youtrack.cloud/api/issues/NP-5/vcsChanges/127-26?fields=id,date,fetched,files,author(login),text,urls,version,state"
}
