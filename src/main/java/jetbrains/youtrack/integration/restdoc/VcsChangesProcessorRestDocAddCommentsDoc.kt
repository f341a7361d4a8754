/*
 * Implements the doc function type by delegating to a lambda that ignores its builder and returns
 * fixed HTML.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocStringBuilder

internal object VcsChangesProcessorRestDocAddCommentsDoc : (GapDocStringBuilder) -> Any by {
    "<code>true</code> when the \"Parse commits for issue comments\" option is enabled in the integration settings, <code>false</code> when disabled."
}
