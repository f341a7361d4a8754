package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangesProcessorRestDocClosure1x1x11x1 : (GapDocStringBuilder) -> Any by {
   "<code>true</code> when the integration is enabled, <code>false</code> when disabled."
}
