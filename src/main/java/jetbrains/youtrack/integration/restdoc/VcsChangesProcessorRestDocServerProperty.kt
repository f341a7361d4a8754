/*
 * Holds an unbound reference to ChangesProcessor.server, usable without any instance.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.integration.gap.ChangesProcessor

internal val VcsChangesProcessorRestDocServerProperty = ChangesProcessor::server
