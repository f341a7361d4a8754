package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapEntityDocRef
import jetbrains.youtrack.gaprest.doc.model.GapPropertyDocRef
import jetbrains.youtrack.integration.gap.ChangesProcessor

internal object VcsChangesProcessorRestDocClosure : (GapDocContainer) -> Unit {
  override fun invoke(doc: GapDocContainer) {
    doc.entities += GapEntityDocRef(ChangesProcessor::class).also { changesprocessor ->
      changesprocessor.doc(VcsChangesProcessorRestDocClosure1x1x1)
      if (changesprocessor.properties.any { it.property == VcsChangesProcessorRestDocClosure1x1x2 }) error("Property $VcsChangesProcessorRestDocClosure1x1x2 has already been declared.")
      changesprocessor.properties += GapPropertyDocRef(changesprocessor.type, VcsChangesProcessorRestDocClosure1x1x2).also { it.doc(VcsChangesProcessorRestDocClosure1x1x3x1) }
      if (changesprocessor.properties.any { it.property == VcsChangesProcessorRestDocClosure1x1x4 }) error("Property $VcsChangesProcessorRestDocClosure1x1x4 has already been declared.")
      changesprocessor.properties += GapPropertyDocRef(changesprocessor.type, VcsChangesProcessorRestDocClosure1x1x4).also { it.doc(VcsChangesProcessorRestDocClosure1x1x5x1) }
      if (changesprocessor.properties.any { it.property == VcsChangesProcessorRestDocClosure1x1x6 }) error("Property $VcsChangesProcessorRestDocClosure1x1x6 has already been declared.")
      changesprocessor.properties += GapPropertyDocRef(changesprocessor.type, VcsChangesProcessorRestDocClosure1x1x6).also { it.doc(VcsChangesProcessorRestDocClosure1x1x7x1) }
      if (changesprocessor.properties.any { it.property == VcsChangesProcessorRestDocClosure1x1x8 }) error("Property $VcsChangesProcessorRestDocClosure1x1x8 has already been declared.")
      changesprocessor.properties += GapPropertyDocRef(changesprocessor.type, VcsChangesProcessorRestDocClosure1x1x8).also { it.doc(VcsChangesProcessorRestDocClosure1x1x9x1) }
      if (changesprocessor.properties.any { it.property == VcsChangesProcessorRestDocClosure1x1x10 }) error("Property $VcsChangesProcessorRestDocClosure1x1x10 has already been declared.")
      changesprocessor.properties += GapPropertyDocRef(changesprocessor.type, VcsChangesProcessorRestDocClosure1x1x10).also { it.doc(VcsChangesProcessorRestDocClosure1x1x11x1) }
      if (changesprocessor.properties.any { it.property == VcsChangesProcessorRestDocClosure1x1x12 }) error("Property $VcsChangesProcessorRestDocClosure1x1x12 has already been declared.")
      changesprocessor.properties += GapPropertyDocRef(changesprocessor.type, VcsChangesProcessorRestDocClosure1x1x12).also { it.doc(VcsChangesProcessorRestDocClosure1x1x13x1) }
      if (changesprocessor.properties.any { it.property == VcsChangesProcessorRestDocClosure1x1x14 }) error("Property $VcsChangesProcessorRestDocClosure1x1x14 has already been declared.")
      changesprocessor.properties += GapPropertyDocRef(changesprocessor.type, VcsChangesProcessorRestDocClosure1x1x14).also { it.doc(VcsChangesProcessorRestDocClosure1x1x15x1) }
      if (changesprocessor.properties.any { it.property == VcsChangesProcessorRestDocClosure1x1x16 }) error("Property $VcsChangesProcessorRestDocClosure1x1x16 has already been declared.")
      changesprocessor.properties += GapPropertyDocRef(changesprocessor.type, VcsChangesProcessorRestDocClosure1x1x16).also { it.doc(VcsChangesProcessorRestDocClosure1x1x17x1) }
    }
  }
}
