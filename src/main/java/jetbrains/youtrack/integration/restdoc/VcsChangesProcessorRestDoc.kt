/*
 * Declares the documentation container class by passing VcsChangesProcessorRestDocContent to the
 * GapDocContainer constructor.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer

class VcsChangesProcessorRestDoc: GapDocContainer(VcsChangesProcessorRestDocContent)
