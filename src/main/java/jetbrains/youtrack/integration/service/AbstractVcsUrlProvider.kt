/*
 * Builds absolute URLs by joining a processor's normalized server URL with a relative path that
 * subclasses supply. For an item, it picks the relative-path method from the item's type: changes
 * and pull requests each have their own method, and any other type throws IllegalStateException.
 */
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdAbstractVcsItem
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange

abstract class AbstractVcsUrlProvider<PROCESSOR : XdVcsChangeProcessor> : VcsUrlProvider<PROCESSOR> {

    override fun urlOf(processor: PROCESSOR, vcsItem: XdAbstractVcsItem): String = with(processor) {
        val serverURL = fixedServerURL

        val relativeURL = when (vcsItem) {
            is XdVcsChange -> relativeVcsURL(processor, vcsItem)
            is XdPullRequest -> relativePullRequestURL(processor, vcsItem)
            else -> throw IllegalStateException("unknown item type: ${vcsItem.entity.type}")
        }

        serverURL + relativeURL
    }

    override fun urlOf(processor: PROCESSOR): String {
        return processor.fixedServerURL + relativeVcsURL(processor)
    }

    abstract fun relativeVcsURL(processor: PROCESSOR): String
    abstract fun relativeVcsURL(processor: PROCESSOR, vcsItem: XdVcsChange): String
    abstract fun relativePullRequestURL(processor: PROCESSOR, vcsItem: XdPullRequest): String

    protected val PROCESSOR.fixedServerURL
        get() = server.url.removeSuffix("/") + "/"

}
