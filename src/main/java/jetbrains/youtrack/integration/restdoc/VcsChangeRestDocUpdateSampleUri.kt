/*
 * Supplies a fixed sample request URI for updating one change of an issue, with a fields list for
 * the response.
 */
package jetbrains.youtrack.integration.restdoc

internal object VcsChangeRestDocUpdateSampleUri: ()-> String {

    override fun invoke(): String {
        return "https://example.youtrack.cloud/api/issues/NP-5/vcsChanges/127-27?fields=id,date,fetched,author(login),text,version,state"
    }
}
