package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangesProcessorRestDocClosure1x1x7x1 : (GapDocStringBuilder) -> Any by {
   "The primary project in which the integration is active."
}
