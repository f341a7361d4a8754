package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangesProcessorRestDocClosure1x1x5x1 : (GapDocStringBuilder) -> Any by {
   "The VCS or build server."
}
