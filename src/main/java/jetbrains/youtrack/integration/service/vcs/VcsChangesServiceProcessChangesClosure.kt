package jetbrains.youtrack.integration.service.vcs

internal object VcsChangesServiceProcessChangesClosure : Function1<CommonChangeDTO, CharSequence> {

    override fun invoke(change: CommonChangeDTO): CharSequence {
        return change.id ?: ""
    }
}
