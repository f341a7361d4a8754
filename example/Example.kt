package example

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.persistence.vcs.vcsChanges
import kotlinx.dnq.query.asSequence
import java.io.File
import java.time.Instant

/**
 * Starts the host with the plugin and the demo integration, pushes the commits of the file given as argument to the
 * demo VCS, lets the processor pull them, and prints what the plugin made of them.
 */
fun main(args: Array<String>) {
    val context = startPlugin()
    val service = context.getBean(DemoVcsService::class.java)
    val demo = transactional { seedDemo() }
    val commits = parseCommits(File(args.firstOrNull() ?: "example/commits.txt").readText())
    transactional { service.push(demo.server, commits) }
    service.pull(demo.processor)
    transactional {
        for (issue in XdIssue.all().asSequence().sortedBy { it.numberInProject }) {
            println("${issue.idReadable} ${issue.summary}: State ${issue.state}, Assignee ${issue.assignees.asSequence().joinToString { it.login }.ifEmpty { "none" }}")
            for (change in issue.vcsChanges.asSequence()) {
                val author = change.user?.login ?: "unknown (${change.noUserReason?.description})"
                println("  ${change.version?.take(8)} by $author, state ${change.state}: ${change.text?.lines()?.first()}")
                change.getCommandExecutionInfos().forEach { info ->
                    println("    command at ${info.start}..${info.end}: ${info.errorText ?: "ok"}")
                }
            }
        }
    }
    context.close()
}

/**
 * Reads commits: each begins with a line `commit <version>`, then header lines `author <email or login> <name>`,
 * `date <ISO instant>` and `branch <name>`, a blank line, and the message up to the next `commit` line.
 */
fun parseCommits(text: String): List<DemoCommit> =
    text.split(Regex("(?m)^(?=commit )")).filter { it.isNotBlank() }.map { block ->
        val (header, message) = block.split(Regex("\\r?\\n\\s*\\r?\\n"), limit = 2).let { it[0].lines() to it.getOrElse(1) { "" } }
        fun field(name: String) = header.firstOrNull { it.startsWith("$name ") }?.substringAfter(' ')?.trim()
        val author = field("author") ?: ""
        DemoCommit(
            version = field("commit") ?: error("commit without version"),
            author = author.substringBefore(' '),
            authorName = author.substringAfter(' ', author),
            date = field("date")?.let { Instant.parse(it).toEpochMilli() },
            branch = field("branch"),
            message = message.trimEnd()
        )
    }
