/*
 * Registers the documentation of the ChangesProcessor entity in a documentation container. It adds
 * one entity entry, attaches the entity's description, then appends eight documented properties in
 * a fixed order. Before each property is appended, the entry's property list is searched for the
 * same property reference. A match stops the registration through error(), which throws an
 * IllegalStateException naming the property. Each property entry pairs the entity's own type with
 * a property reference and a doc function.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapEntityDocRef
import jetbrains.youtrack.gaprest.doc.model.GapPropertyDocRef
import jetbrains.youtrack.integration.gap.ChangesProcessor

internal object VcsChangesProcessorRestDocContent : (GapDocContainer) -> Unit {
  override fun invoke(doc: GapDocContainer) {
    // The entry is filled entirely inside also before += appends it. The container therefore
    // receives it with its description and all its properties already set.
    doc.entities += GapEntityDocRef(ChangesProcessor::class).also { changesprocessor ->
      changesprocessor.doc(VcsChangesProcessorRestDocEntityDoc)
      // The duplicate check looks only at this new entry's list. It can fire only if the
      // constructor or an earlier line has already placed that reference there.
      if (changesprocessor.properties.any { it.property == VcsChangesProcessorRestDocIdProperty }) error("Property $VcsChangesProcessorRestDocIdProperty has already been declared.")
      // Each property entry reuses changesprocessor.type, so every property is bound to the same
      // entity type as its owner.
      changesprocessor.properties += GapPropertyDocRef(changesprocessor.type, VcsChangesProcessorRestDocIdProperty).also { it.doc(VcsChangesProcessorRestDocIdDoc) }
      if (changesprocessor.properties.any { it.property == VcsChangesProcessorRestDocServerProperty }) error("Property $VcsChangesProcessorRestDocServerProperty has already been declared.")
      changesprocessor.properties += GapPropertyDocRef(changesprocessor.type, VcsChangesProcessorRestDocServerProperty).also { it.doc(VcsChangesProcessorRestDocServerDoc) }
      if (changesprocessor.properties.any { it.property == VcsChangesProcessorRestDocProjectProperty }) error("Property $VcsChangesProcessorRestDocProjectProperty has already been declared.")
      changesprocessor.properties += GapPropertyDocRef(changesprocessor.type, VcsChangesProcessorRestDocProjectProperty).also { it.doc(VcsChangesProcessorRestDocProjectDoc) }
      if (changesprocessor.properties.any { it.property == VcsChangesProcessorRestDocRelatedProjectsProperty }) error("Property $VcsChangesProcessorRestDocRelatedProjectsProperty has already been declared.")
      changesprocessor.properties += GapPropertyDocRef(changesprocessor.type, VcsChangesProcessorRestDocRelatedProjectsProperty).also { it.doc(VcsChangesProcessorRestDocRelatedProjectsDoc) }
      if (changesprocessor.properties.any { it.property == VcsChangesProcessorRestDocEnabledProperty }) error("Property $VcsChangesProcessorRestDocEnabledProperty has already been declared.")
      changesprocessor.properties += GapPropertyDocRef(changesprocessor.type, VcsChangesProcessorRestDocEnabledProperty).also { it.doc(VcsChangesProcessorRestDocEnabledDoc) }
      if (changesprocessor.properties.any { it.property == VcsChangesProcessorRestDocVisibleForGroupsProperty }) error("Property $VcsChangesProcessorRestDocVisibleForGroupsProperty has already been declared.")
      changesprocessor.properties += GapPropertyDocRef(changesprocessor.type, VcsChangesProcessorRestDocVisibleForGroupsProperty).also { it.doc(VcsChangesProcessorRestDocVisibleForGroupsDoc) }
      if (changesprocessor.properties.any { it.property == VcsChangesProcessorRestDocAddCommentsProperty }) error("Property $VcsChangesProcessorRestDocAddCommentsProperty has already been declared.")
      changesprocessor.properties += GapPropertyDocRef(changesprocessor.type, VcsChangesProcessorRestDocAddCommentsProperty).also { it.doc(VcsChangesProcessorRestDocAddCommentsDoc) }
      if (changesprocessor.properties.any { it.property == VcsChangesProcessorRestDocLookupIssuesInBranchNameProperty }) error("Property $VcsChangesProcessorRestDocLookupIssuesInBranchNameProperty has already been declared.")
      // The properties stay in the list in the order they are appended here, with the branch-name
      // lookup last.
      changesprocessor.properties += GapPropertyDocRef(changesprocessor.type, VcsChangesProcessorRestDocLookupIssuesInBranchNameProperty).also { it.doc(VcsChangesProcessorRestDocLookupIssuesInBranchNameDoc) }
    }
  }
}
