// Stand-in for the YouTrack host: a plain command parser and executor (State, Assignee, tag).
package jetbrains.youtrack.api.commands

import jetbrains.youtrack.context.CommandContext
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.query.addAll

/** A part of the command text: a field name (1), a value (2); an error cell's text is the error. */
class CommandCell(val type: Int, val start: Int, val end: Int, val isError: Boolean, val text: String)

class Command(val cells: List<CommandCell>, val apply: (XdIssue) -> Unit)

interface ICommandList {
    val text: String
    val commands: List<Command>
    val debugDescription: String
    fun hasErrors(): Boolean
    fun execute(silent: Boolean)
}

class CommandList(override val text: String, override val commands: List<Command>, private val issues: List<XdIssue>) : ICommandList {
    override val debugDescription: String
        get() = commands.joinToString("; ") { c -> c.cells.joinToString(" ") { "${it.type}:${it.text}" } }

    override fun hasErrors() = commands.any { c -> c.cells.any { it.isError } }

    /** A command with errors is not applied. */
    override fun execute(silent: Boolean) {
        if (!hasErrors()) executeOn(issues)
    }

    internal fun executeOn(targets: List<XdIssue>) {
        if (hasErrors()) throw IllegalStateException("Command has errors: $debugDescription")
        for (issue in targets) commands.forEach { it.apply(issue) }
    }
}

object CommandService {
    /**
     * This stub takes State values from this one fixed list for every issue, unlike YouTrack,
     * where each project's State field sets its own values.
     */
    val states = listOf("Submitted", "Open", "In Progress", "Fixed", "Verified", "Won't fix", "Duplicate", "Obsolete")

    fun parse(text: String, issue: XdIssue): ICommandList = parse(text, listOf(issue), loggedInUser)

    fun parse(text: String, context: CommandContext): ICommandList = parse(text, context.selectedIssues, context.user)

    fun executeCommands(commands: ICommandList, comment: String?, addComment: Boolean, issue: XdIssue, user: XdUser) {
        (commands as CommandList).executeOn(listOf(issue))
        if (addComment && !comment.isNullOrBlank()) XdIssueComment.new(comment, issue, user)
    }

    private class Word(val text: String, val start: Int) {
        val end get() = start + text.length
    }

    /**
     * This stub's parser knows only state names, "state", "assignee" or "for", and "tag", and
     * marks any other word as an unknown command, unlike YouTrack, whose commands can also set the
     * project's other fields.
     */
    private fun parse(text: String, issues: List<XdIssue>, user: XdUser): ICommandList {
        val words = Regex("\\S+").findAll(text).map { Word(it.value, it.range.first) }.toList()
        val commands = mutableListOf<Command>()
        val forbidden = issues.firstOrNull { !security.canUpdate(user, it.project) }
        var i = 0
        fun stateAt(from: Int): Pair<String, Int>? = states.map { it to it.split(' ').size }
            .firstOrNull { (name, size) -> from + size <= words.size && words.subList(from, from + size).joinToString(" ") { it.text }.equals(name, true) }
        while (i < words.size) {
            val word = words[i]
            val state = stateAt(i)
            val named = word.text.lowercase()
            when {
                forbidden != null -> {
                    commands += Command(listOf(CommandCell(2, word.start, words.last().end, true, "No permission to update issue ${forbidden.idReadable}"))) {}
                    i = words.size
                }
                state != null -> {
                    val last = words[i + state.second - 1]
                    commands += Command(listOf(CommandCell(2, word.start, last.end, false, state.first))) { it.state = state.first }
                    i += state.second
                }
                named == "state" && i + 1 < words.size -> {
                    val value = stateAt(i + 1)
                    val end = words[i + (value?.second ?: 1)]
                    val cell = CommandCell(2, words[i + 1].start, end.end, value == null, value?.first ?: "Unknown state: ${words[i + 1].text}")
                    commands += Command(listOf(CommandCell(1, word.start, word.end, false, word.text), cell)) { it.state = value!!.first }
                    i += 1 + (value?.second ?: 1)
                }
                (named == "assignee" || named == "for") && i + 1 < words.size -> {
                    val login = words[i + 1]
                    val assignee = XdUser.findByLogin(login.text)
                    val cell = CommandCell(2, login.start, login.end, assignee == null, if (assignee == null) "Unknown user: ${login.text}" else login.text)
                    commands += Command(listOf(CommandCell(1, word.start, word.end, false, word.text), cell)) {
                        it.assignees.clear()
                        it.assignees.addAll(listOf(assignee!!))
                    }
                    i += 2
                }
                named == "tag" && i + 1 < words.size -> {
                    val tag = words[i + 1]
                    commands += Command(listOf(CommandCell(1, word.start, word.end, false, word.text), CommandCell(2, tag.start, tag.end, false, tag.text))) {
                        it.tags = (it.tags?.split(',').orEmpty() + tag.text).distinct().joinToString(",")
                    }
                    i += 2
                }
                else -> {
                    commands += Command(listOf(CommandCell(2, word.start, word.end, true, "Unknown command: ${word.text}"))) {}
                    i++
                }
            }
        }
        return CommandList(text, commands, issues)
    }
}

val commandService: CommandService get() = CommandService
