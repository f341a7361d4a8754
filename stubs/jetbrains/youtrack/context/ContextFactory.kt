// Stand-in for the YouTrack host: command and search contexts (the user and the selected issues).
package jetbrains.youtrack.context

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser

open class SearchContext(val user: XdUser)

class CommandContext(user: XdUser) : SearchContext(user) {
    var selectedIssues: List<XdIssue> = emptyList()
        private set

    fun setSelectedIssues(issues: List<XdIssue>) {
        selectedIssues = issues
    }
}

object ContextFactory {
    fun createCommandContext(user: XdUser) = CommandContext(user)

    fun createSearchContext(user: XdUser) = SearchContext(user)
}

val contextFactory: ContextFactory get() = ContextFactory
