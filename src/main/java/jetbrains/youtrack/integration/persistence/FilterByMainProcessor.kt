/*
 * Builds a query filter node that keeps only changes whose mainProcessor equals the processor
 * given at construction, in the form of a two-argument function that filtering code can call.
 */
package jetbrains.youtrack.integration.persistence

import kotlinx.dnq.query.FilteringContext
import kotlinx.dnq.query.XdSearchingNode

class FilterByMainProcessor(private val processor: XdVcsChangeProcessor): Function2<FilteringContext, XdVcsChange, XdSearchingNode> {
    override fun invoke(filteringContext: FilteringContext, change: XdVcsChange): XdSearchingNode {
        return filteringContext.eq(change.mainProcessor, processor)
    }
}
