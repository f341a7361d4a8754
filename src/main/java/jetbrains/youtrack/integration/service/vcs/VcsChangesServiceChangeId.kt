/*
 * Turns a change DTO into its id, or an empty string when the id is null.
 */
package jetbrains.youtrack.integration.service.vcs

internal object VcsChangesServiceChangeId : Function1<CommonChangeDTO, CharSequence> {

    override fun invoke(change: CommonChangeDTO): CharSequence {
        return change.id ?: ""
    }
}
