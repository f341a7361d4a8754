/*
 * Pairs a test that recognizes a stored change processor with wrapping it as a ChangesProcessor.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

interface ChangesProcessorAware {
  fun wrap(processor: XdVcsChangeProcessor): ChangesProcessor

  fun match(processor: XdVcsChangeProcessor): Boolean
}
