package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.youtrack.persistent.lazyTransactionTimestamp
import org.joda.time.DateTime

/**
 * Stamps a new change with the transaction timestamp, then runs the caller's initializer.
 */
internal class XdVcsChangeNewInit(private val init: XdVcsChange.() -> Unit) : (XdVcsChange) -> Unit {
    /**
     * The date is set before init runs, so the caller's initializer can still override it.
     */
    override fun invoke(vcsChange: XdVcsChange) {
        vcsChange.date = DateTime(lazyTransactionTimestamp)
        vcsChange.init()
    }
}
