package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangeRestDocClosure1x1x5x1 : (GapDocStringBuilder) -> Any {
    override fun invoke(builder: GapDocStringBuilder): Any = "The date when the VCS change was committed to the repository."
}
