/*
 * Supplies a sample update body that sets the state to 2, which the state description lists as
 * detached.
 */
package jetbrains.youtrack.integration.restdoc

internal object VcsChangeRestDocUpdateSampleRequestBody: ()-> String {

    override fun invoke(): String {
        return "{\"state\": 2}"
    }
}
