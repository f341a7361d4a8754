package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangesProcessorRestDocClosure1x1x9x1 : (GapDocStringBuilder) -> Any by {
    "The list of additional projects linked to the integration."
}
