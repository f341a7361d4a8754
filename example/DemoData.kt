/*
 * Seeds the host store with the demo: a team of john and mary, a project led by mary, three
 * issues, and an enabled server and processor linking them, returned together in Demo for pushing
 * and pulling commits.
 */
package example

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup

class Demo(val project: XdProject, val server: DemoVcsServer, val processor: DemoChangesProcessor, val issues: List<XdIssue>)

/** Host data for the example and the tests: users john and mary in the project's team, project DEMO with three issues, one demo server and processor. */
fun seedDemo(shortName: String = "DEMO", url: String = "https://vcs.example.com/${shortName.lowercase()}"): Demo {
    val team = XdUserGroup.new { name = "$shortName Team" }
    /**
     * Users are reused by login, so a second call keeps one john and one mary while the group,
     * project, issues, server and processor are created again.
     */
    val john = XdUser.findByLogin("john") ?: XdUser.new { login = "john"; email = "john@example.com"; fullName = "John Smith" }
    val mary = XdUser.findByLogin("mary") ?: XdUser.new { login = "mary"; email = "mary@example.com"; fullName = "Mary Jones" }
    team.users.add(john)
    team.users.add(mary)
    val project = XdProject.new { name = "$shortName project"; this.shortName = shortName; leader = mary }
    project.team.add(team)
    val issues = listOf("Login form accepts empty passwords", "Export to CSV", "Document the setup").map { XdIssue.new(project, it) }
    val server = DemoVcsServer.new { this.url = url; enabled = true }
    val processor = DemoChangesProcessor.new { this.server = server; this.project = project; enabled = true; addComments = true }
    return Demo(project, server, processor, issues)
}
