// Stand-in for the YouTrack host: parsing a query for matching single issues of given projects.
package jetbrains.charisma.persistent

import jetbrains.charisma.parser.IssueQuery
import jetbrains.youtrack.api.parser.ParseError
import jetbrains.youtrack.context.SearchContext
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject

class ParseResult(private val projects: List<XdProject>, private val query: IssueQuery) {
    val syntaxErrors: Iterable<ParseError> get() = query.errors

    /** Whether [issue] is in one of the projects and matches the query. */
    fun matchesDocument(issue: XdIssue): Boolean = issue.project in projects && query.matches(issue)
}

object IssueSearchParser {
    @Suppress("UNUSED_PARAMETER")
    fun parse(projects: List<XdProject>, query: String, context: SearchContext) = ParseResult(projects, IssueQuery(query))
}

val issueSearchParser: IssueSearchParser get() = IssueSearchParser
