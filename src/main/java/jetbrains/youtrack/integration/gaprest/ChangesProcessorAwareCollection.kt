/*
 * Chooses a ChangesProcessor wrapper for a stored processor from every ChangesProcessorAware bean
 * Spring injects.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("changesProcessorAwareCollection")
class ChangesProcessorAwareCollection {
  @Autowired
  private lateinit var collection: List<ChangesProcessorAware>

  /**
   * The first entry whose match returns true does the wrapping, so list order decides overlaps;
   * with no match it throws, naming the processor's id.
   */
  fun wrap(processor: XdVcsChangeProcessor): ChangesProcessor =
    collection.firstOrNull { it.match(processor) }?.wrap(processor) ?: throw RuntimeException("Unregistered change processor ${processor.entity.toIdString()}")
}
