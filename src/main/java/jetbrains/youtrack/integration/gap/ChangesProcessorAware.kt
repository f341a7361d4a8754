/*
 * One processor kind: match decides whether a stored processor belongs to it, and wrap builds its
 * resource.
 */
package jetbrains.youtrack.integration.gap

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

interface ChangesProcessorAware {
    fun match(processor: XdVcsChangeProcessor): Boolean
    fun wrap(processor: XdVcsChangeProcessor): ChangesProcessor
}
