/*
 * Predicate that keeps every processor except the given one; removeProcessor uses it to pick a new
 * main processor.
 */
package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

internal class XdVcsChangeOtherProcessorFilter(private val processor: XdVcsChangeProcessor?) : (XdVcsChangeProcessor) -> Boolean {
    override fun invoke(it: XdVcsChangeProcessor): Boolean {
        return it != processor
    }

}
