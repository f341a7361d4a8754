/*
 * Returns the fixed sample URI, the same one the add method's sample uses.
 */
package jetbrains.youtrack.integration.restdoc

internal object VcsChangeRestDocGetAllSampleUri : () -> String {
    override fun invoke() = "https://example.youtrack.cloud/api/issues/NP-5/vcsChanges?fields=id,date,fetched,files,author(login),text,version,state"
}
