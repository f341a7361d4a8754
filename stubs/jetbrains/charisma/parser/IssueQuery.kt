// Stand-in for the YouTrack host: a plain issue query language and the search over a project's issues.
package jetbrains.charisma.parser

import jetbrains.charisma.customfields.complex.state.parser.GroupStateFieldValue
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.youtrack.api.parser.ParseError
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.security
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdSearchingNode
import kotlinx.dnq.query.filter

/**
 * A query: terms `Field: value` (State, tag or a custom field, whose value names one of the issue's values; `{...}` for
 * values with spaces), `#Resolved` / `#Unresolved` and issue ids. Terms on one field are OR-ed, the groups AND-ed.
 * A query with errors matches nothing.
 */
class IssueQuery(val text: String) {
    val errors = mutableListOf<ParseError>()
    private val terms = mutableListOf<Pair<String, (XdIssue) -> Boolean>>()

    init {
        var pos = 0
        while (true) {
            while (pos < text.length && text[pos].isWhitespace()) pos++
            if (pos >= text.length) break
            val start = pos
            if (text[pos] == '#') {
                pos = readValue(pos + 1) { value -> aloneTerm(value, start) }
                continue
            }
            val colon = text.indexOf(':', pos)
            val field = if (colon > pos) text.substring(pos, colon).trim().lowercase() else null
            val test: ((String) -> ((XdIssue) -> Boolean))? = when {
                field == null -> null
                field == "state" -> { v -> { issue -> issue.state.equals(v, ignoreCase = true) } }
                field == "tag" -> { v -> { issue -> issue.tags?.split(',').orEmpty().any { it.equals(v, ignoreCase = true) } } }
                else -> XdCustomFieldPrototype.findByName(field)?.let { prototype ->
                    { v -> { issue -> prototype.getValues(issue).any { (it as? XdField)?.name.equals(v, ignoreCase = true) } } }
                }
            }
            if (field != null && test != null) {
                pos = readValue(colon + 1) { value -> terms += field to test(value) }
            } else {
                val end = text.indexOfFirst(pos) { it.isWhitespace() }
                val word = text.substring(pos, end)
                if (ISSUE_ID.matches(word)) terms += "issue id" to { issue -> issue.idReadable.equals(word, ignoreCase = true) }
                else errors += ParseError("Unknown field or value: $word", start, end)
                pos = end
            }
        }
    }

    private fun aloneTerm(value: String, start: Int) {
        when {
            value.equals(GroupStateFieldValue.RESOLVED, ignoreCase = true) -> terms += "state" to { it.isResolved }
            value.equals(GroupStateFieldValue.UNRESOLVED, ignoreCase = true) -> terms += "state" to { !it.isResolved }
            ISSUE_ID.matches(value) -> terms += "issue id" to { it.idReadable.equals(value, ignoreCase = true) }
            else -> errors += ParseError("Unknown value: $value", start, start + value.length + 1)
        }
    }

    /** Reads a value (a word or `{...}`) from [from], hands it on, returns the position after it. */
    private fun readValue(from: Int, use: (String) -> Unit): Int {
        var pos = from
        while (pos < text.length && text[pos].isWhitespace()) pos++
        if (pos < text.length && text[pos] == '{') {
            val close = text.indexOf('}', pos)
            if (close < 0) {
                errors += ParseError("Unclosed {", pos, text.length)
                return text.length
            }
            use(text.substring(pos + 1, close).trim())
            return close + 1
        }
        val end = text.indexOfFirst(pos) { it.isWhitespace() }
        if (end == pos) errors += ParseError("Value expected", from, pos) else use(text.substring(pos, end))
        return end
    }

    private fun String.indexOfFirst(from: Int, predicate: (Char) -> Boolean): Int =
        (from until length).firstOrNull { predicate(this[it]) } ?: length

    fun matches(issue: XdIssue): Boolean =
        errors.isEmpty() && terms.groupBy({ it.first }, { it.second }).values.all { group -> group.any { it(issue) } }

    companion object {
        private val ISSUE_ID = Regex("[A-Za-z][\\w]*-\\d+")
    }
}

/** A search of a folder's issues as a user. */
class RequestBuilder(private val query: IssueQuery, private val folder: XdIssueFolder, private val user: XdUser, private val secured: Boolean = false) {
    /** Only the issues the user can read. */
    fun secure() = RequestBuilder(query, folder, user, true)

    /**
     * Only a project as the folder yields issues here, since an issue is kept only when its
     * project is the folder; in YouTrack a tag or saved-search folder also narrows the search to
     * its own issues.
     */
    fun issues(): XdQuery<XdIssue> = XdIssue.filter { issue ->
        XdSearchingNode(issue.project == folder && (!secured || security.canRead(user, issue.project)) && query.matches(issue))
    }
}

object RequestBuilderFactory {
    fun newRequestBuilder(query: String, folder: XdIssueFolder, user: XdUser) = RequestBuilder(IssueQuery(query), folder, user)
}

val requestBuilderFactory: RequestBuilderFactory get() = RequestBuilderFactory
