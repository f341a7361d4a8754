package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.integration.gap.ChangesProcessor

internal val VcsChangesProcessorRestDocClosure1x1x8 = ChangesProcessor::relatedProjects
