package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangesProcessorRestDocClosure1x1x3x1 : (GapDocStringBuilder) -> Any by {
   "The database ID of the integration."
}
