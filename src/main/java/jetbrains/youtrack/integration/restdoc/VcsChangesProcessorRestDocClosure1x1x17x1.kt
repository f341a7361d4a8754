package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangesProcessorRestDocClosure1x1x17x1 : (GapDocStringBuilder) -> Any by {
    "<code>true</code> when the \"Issue ID lookup in VCS branch name\" feature is enabled, <code>false</code> when disabled."
}
