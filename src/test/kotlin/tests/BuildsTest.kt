/*
 * Tests the build-server integration through the test TeamCity processor. Builds go into the build
 * field's bundle, reach issues matched by a query or named in change messages, and run a command
 * with placeholders filled in. The ci helper makes a server per URL plus a new processor, branch
 * action and build field for a demo, and build hands a DTO with a fixed start time to the test
 * service. Further tests cover the status filter of processing options, placeholder times in the
 * server time zone, notifications on bad commands and failures, the refactoring that sets the
 * default filter, field-type guards, branch specifications, and the REST update of an action with
 * its permission check.
 */
package tests

import jetbrains.youtrack.persistent.profile
import example.Demo
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.complex.enumeration.EnumProjectCustomField
import jetbrains.charisma.customfields.complex.version.VersionProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.*
import jetbrains.charisma.customfields.plugin.*
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.gap.resource.payload
import jetbrains.youtrack.api.l10n.SavedTexts
import jetbrains.youtrack.api.notifications.*
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.persistent.issue.*
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.notifications.*
import jetbrains.youtrack.integration.persistence.ci.XdBuildProcessingOption as Option
import jetbrains.youtrack.integration.refactoring.RefactoringSetupRelatedIssuesQuery
import jetbrains.youtrack.integration.service.ci.*
import jetbrains.youtrack.integration.service.ci.BuildStatus.*
import jetbrains.youtrack.integration.service.vcs.BranchSpec
import jetbrains.youtrack.refactoring.XdAppliedRefactoring
import jetbrains.youtrack.spring.runtime.YouTrackHost
import kotlinx.dnq.query.*
import org.joda.time.DateTimeZone
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException

class BuildsTest {
    /**
     * Build start in epoch milliseconds. Every DTO uses it, so dates and placeholder times can be
     * compared against it.
     */
    private val start = 1_709_288_100_000L // 2024-03-01T10:15Z

    /**
     * Makes a bundle field for the project, with the short name in the prototype name so repeated
     * demos don't collide. Types whose value type is ProjectVersion get a versions bundle, and
     * every other type gets a builds bundle.
     */
    private fun field(project: XdProject, name: String, type: XdCustomFieldType<*>) = XdBundleProjectCustomField.new {
        this.project = project
        prototype = XdCustomFieldPrototype.new { this.name = "$name ${project.shortName}"; typeId = type.id }
        bundle = if (type.valueType == "ProjectVersion") XdProjectVersionsBundle.new() else XdBuildsBundle.new()
    }

    /** A TeamCity processor of the project with its branch action, whose build field is new. */
    private fun Demo.ci(type: XdCustomFieldType<*> = FieldTypes.multiBuild, name: String = "Fixed in build", init: TeamcityBranchAction.() -> Unit = {}) = tx {
        // One server per URL: it is reused when a demo with the same short name already made one.
        // Each call still makes a new processor, action and field.
        val url = "https://tc.example.com/${project.shortName}"
        val server = TeamcityServer.asSequence().firstOrNull { it.url == url } ?: TeamcityServer.new { this.url = url; enabled = true }
        val processor = TeamcityProcessor.new { this.server = server; project = this@ci.project; enabled = true }
        // init runs last inside the action's new block, so the caller's settings apply on top of
        // the processor and build field set here.
        processor.branchAction = TeamcityBranchAction.new { buildProcessor = processor; buildField = field(project, name, type); init() }
        processor
    }

    /**
     * Builds a DTO at the fixed start time and hands it to the test service bean, which applies it
     * in its own transaction.
     */
    private fun TeamcityProcessor.build(number: String, status: BuildStatus = SUCCESSFUL, messages: List<String> = emptyList(), branch: String? = null) =
        Plugin.context.getBean(TestBuildsService::class.java).process(this, TestBuildDTO(number, status, start, messages, branch))

    /**
     * These helpers assume a branch action with a build field, and !! throws otherwise, for
     * example after the action has been deleted.
     */
    private val TeamcityProcessor.field get() = branchAction!!.buildField!!
    private val TeamcityProcessor.bundle get() = field.bundle as XdElementsBundle<*>
    /**
     * Values are the names of the field's elements for that issue, in the order the prototype
     * returns them.
     */
    private fun TeamcityProcessor.values(issue: XdIssue) = field.prototype.getValues(issue).map { (it as XdField).name }
    private fun Demo.ids() = tx { issues.map { it.idReadable } }

    @Test
    fun `a build goes into the bundle, matching issues get it and the command, it links to its server`() {
        val demo = Plugin.newDemo()
        // The ${build} placeholder becomes the build number, so build 101 runs Fixed tag b101 on
        // the issues the query matches.
        val tc = demo.ci { addEachBuild = true; processMatchingIssues = true; query = "State: {In Progress}"; command = "Fixed tag b\${build}" }
        tx { demo.issues[0].state = "In Progress"; demo.issues[2].state = "In Progress" }
        tc.build("101")
        tx {
            val build = tc.bundle.elements.single() as XdBuild
            assertEquals(start, build.assembleDate)
            // Only issues 0 and 2 were In Progress, so they get 101 and issue 1 gets nothing.
            assertEquals(listOf(listOf("101"), emptyList(), listOf("101")), demo.issues.map { tc.values(it) })
            assertEquals(listOf("Fixed b101", "null null", "Fixed b101"), demo.issues.map { "${it.state} ${it.tags}" })
            assertEquals("https://tc.example.com/${demo.project.shortName}/build/101 TeamcityTest", build.link!!.run { "$href $integrationType" })
            // Once the server is disabled, the build's link becomes null within the same
            // transaction.
            tc.server.enabled = false
            assertNull(build.link)
        }
    }

    @Test
    fun `related issues of the project matching the filter get the build`() {
        val demo = Plugin.newDemo()
        // An issue id from another project is named in a message, and the assertion shows it does
        // not receive the build.
        val other = Plugin.newDemo().ids()[0]
        val tc = demo.ci { processRelatedIssues = true; relatedIssuesQueryFilter = "#Resolved" }
        val (a, b) = demo.ids()
        tx { demo.issues[0].state = "Fixed" }
        // Only a's issue is resolved, so only it matches #Resolved; b is named but unresolved. The
        // later filter matches neither, so build 8 reaches no issue.
        tc.build("7", messages = listOf("$a fix", "$b wip", "$other too"))
        tx { tc.branchAction!!.relatedIssuesQueryFilter = "Resolution: done" }
        tc.build("8", messages = listOf("$a again"))
        tx { assertEquals(listOf(listOf("7"), emptyList(), emptyList()), demo.issues.map { tc.values(it) }) }
    }

    @Test
    fun `the processing option decides which statuses count`() {
        // Each option is checked against the four statuses, null included. GREEN takes only
        // SUCCESSFUL, WITHOUT_CANCELLED adds FAILED, and ALL_BUILDS also adds CANCELLED; none of
        // them takes null.
        val accepted = tx { listOf(Option.GREEN, Option.WITHOUT_CANCELLED, Option.ALL_BUILDS).map { o -> listOf(SUCCESSFUL, FAILED, CANCELLED, null).filter { o.accept(it) } } }
        assertEquals(listOf(listOf(SUCCESSFUL), listOf(SUCCESSFUL, FAILED), listOf(SUCCESSFUL, FAILED, CANCELLED)), accepted)
        val tc = Plugin.newDemo().ci { addEachBuild = true }
        // Under the default option the failed build 1 is dropped. After the switch, the failed
        // build 2 is added, so the bundle holds only 2.
        tc.build("1", FAILED)
        tx { tc.branchAction!!.buildProcessingOption = Option.WITHOUT_CANCELLED }
        tc.build("2", FAILED)
        tx { assertEquals(listOf("2"), tc.bundle.elements.map { it.name }) }
    }

    @Test
    fun `single build fields keep the first build, multi-build and version fields add each`() {
        val demo = Plugin.newDemo()
        val id = demo.ids()[0]
        // Each field type gets its own processor, with the type id as the field name and a query
        // matching only the first issue, and then receives builds 1.0 and 1.1 in that order.
        val fields = listOf(FieldTypes.singleBuild, FieldTypes.multiBuild, FieldTypes.multiVersion).map { type ->
            demo.ci(type, type.id) { processMatchingIssues = true; query = id }.also { it.build("1.0"); it.build("1.1") }
        }
        // The single-build field keeps 1.0, the first build it got, while the multi-build and
        // version fields hold both builds.
        tx { assertEquals(listOf(listOf("1.0"), listOf("1.0", "1.1"), listOf("1.0", "1.1")), fields.map { it.values(demo.issues[0]) }) }
    }

    @Test
    fun `placeholders take the build number and times in the server time zone`() {
        val dto = TestBuildDTO("42", SUCCESSFUL, start)
        // The zone is set to UTC+2 for this test and set back to UTC in finally, even when an
        // assertion fails.
        xdApplicationMetaData.timezone = DateTimeZone.forOffsetHours(2)
        try {
            // Worked numbers: start is 10:15 UTC, so build.time is 12:15 at UTC+2. 4,500,000 ms is
            // 75 minutes, so prev.build.time is 09:00 UTC, which is 11:00 local.
            assertEquals("42 2024-03-01T12:15 2024-03-01T11:00", tx { "\${build} \${build.time} \${prev.build.time}".replaceBuildWithDate(dto).replacePreviousDate(start - 4_500_000L) })
            // A blank string comes back empty from each replacement, so the joined result is
            // empty.
            assertEquals("", tx { " ".replaceBuildWithDate(dto) + " ".replacePreviousDate(start) })
        } finally {
            xdApplicationMetaData.timezone = DateTimeZone.UTC
        }
    }

    @Test
    fun `a bad command or a failure notifies the project leader, a failure reverts the issue`() {
        val demo = Plugin.newDemo()
        // mary's notifications are turned on; she receives both notifications below.
        tx { XdUser.findByLogin("mary")!!.profile.isCCCNotificationsEnabled = true }
        // The unknown command gives a bad-mapping notification, yet build 1 is still added to the
        // issue.
        val tc = demo.ci { processMatchingIssues = true; query = demo.ids()[0]; command = "frobnicate" }
        tc.build("1")
        // The command now needs the branch. Build 2 has none, so the service throws; build 3 on
        // main tags the issue with main.
        tx { tc.branchAction!!.command = "tag \${build.branch}" }
        tc.build("2")
        tc.build("3", branch = "main")
        tx {
            // Destructuring takes the first two notifications about the issue, bad command first
            // and failure second.
            val (bad, failure) = notificationService.outbox.filter { it.issue == demo.issues[0] }
            assertEquals(listOf(buildServerBadMappingCommand, buildServerProcessIssuesFailure), listOf(bad, failure).map { it.case })
            assertEquals(listOf("mary", "mary"), listOf(bad, failure).map { it.recipient.login })
            assertTrue(bad.data[commandListNotificationProperty]!!.hasErrors())
            assertEquals(listOf("frobnicate", tc.entity), listOf(bad.data[mappingNotificationProperty]!!.command, bad.data[integrationConfigurationNotificationProperty]))
            assertEquals("Build 2 has no branch", failure.data[exceptionNotificationProperty]!!.message)
            // Build 2 is missing from the field, so the failure undid its change to the issue
            // while builds 1 and 3 remain.
            assertEquals(listOf("1", "3"), tc.values(demo.issues[0]))
            assertEquals("main", demo.issues[0].tags)
        }
    }

    @Test
    fun `the builds provider gives placeholders and defaults, the refactoring sets the default filter`() {
        // The cast gives access to the implementation's placeholder and default properties.
        val provider = buildsProvider as BuildsProviderImpl
        assertEquals("\${build} \${build.time} \${prev.build.time}", provider.run { "$buildPlaceholder $buildTimePlaceholder $prevBuildTimePlaceholder" })
        assertEquals("State: Fixed State: Verified resolved date: \${prev.build.time} .. \${build.time}", provider.defaultBuildMappingQuery)
        assertEquals("#Resolved", provider.defaultRelatedIssuesQueryFilter)
        val tc = Plugin.newDemo().ci()
        // Deleting the applied-refactoring record makes runRefactorings apply it again, and that
        // fills in the new action's filter.
        tx { XdAppliedRefactoring.filter { it.name eq RefactoringSetupRelatedIssuesQuery::class.java.name }.toList().forEach { it.delete() } }
        YouTrackHost.runRefactorings(Plugin.context)
        tx { assertEquals("#Resolved", tc.branchAction!!.relatedIssuesQueryFilter) }
    }

    @Test
    fun `saved queries and commands of actions are exposed`() {
        val tc = Plugin.newDemo().ci { query = "resolved date: \${prev.build.time} .. \${build.time}"; relatedIssuesQueryFilter = "#Resolved"; command = "Fixed" }
        tx {
            // Saved queries show the placeholders replaced by fixed times: build.time is
            // 2999-12-31T21:00 and prev.build.time is six minutes later.
            assertEquals(listOf("resolved date: 2999-12-31T21:06 .. 2999-12-31T21:00", "#Resolved"), SavedTexts.queries().filter { it.entity == tc.branchAction }.map { it.text })
            assertEquals(listOf("Fixed"), SavedTexts.commands().filter { it.entity == tc.branchAction }.map { it.text })
        }
    }

    @Test
    fun `field guards refuse other types for a build field and follow a replaced field`() {
        val demo = Plugin.newDemo()
        val tc = demo.ci(name = "Build")
        val replacement = tx {
            val prototype = tc.field.prototype
            // Converting the build field to a string field is refused, with a message naming the
            // project.
            val e = assertThrows<LogicException> { prototype.changeType(FieldTypes.string) }
            assertEquals("Cannot convert the field to string: it is the build field of a build-server mapping in project ${demo.project.name}", e.message)
            // Converting it to another build type is allowed.
            prototype.changeType(FieldTypes.singleBuild)
            // After the field is replaced, the action's build field is the replacement.
            field(demo.project, "Build 2", FieldTypes.multiBuild).also { tc.field.replaceWith(it) }
        }
        tx { assertEquals(replacement, tc.field) }
    }

    @Test
    fun `a branch specification is checked on save and gives the logical branch name`() {
        val tc = Plugin.newDemo().ci { branchSpecification = "+:refs/heads/(*)\n-:refs/heads/wip-*" }
        // A spec line without a +: or -: prefix fails validation when the transaction commits.
        assertEquals("Invalid branch specification", assertThrows<ConstraintsValidationException> { tx { tc.branchAction!!.branchSpecification = "refs/heads/*" } }.message)
        // check gives one flag per line: true for the plain rule, false for the rule with two
        // groups, true for the comment.
        assertEquals(listOf(true, false, true), BranchSpec.check("+:refs/heads/(*)\n+:a(*)(b)\n# note").toList())
        val spec = tx { tc.branchAction!!.branchSpecification!! } + "\n+:refs/(*)/head"
        // match returns the text captured by (*) in an including rule, or null when an exclusion
        // matches or no rule fits. So wip-1 is excluded and xead fits no rule.
        assertEquals(listOf("feature", null, "foo", null), listOf("refs/heads/feature", "refs/heads/wip-1", "refs/foo/head", "refs/foo/xead").map { BranchSpec.match(spec, it) })
        // Worked case: ab*ba needs at least four characters, so the three-character aba does not
        // match.
        assertNull(BranchSpec.match("+:ab*ba", "aba"))
        // A spec holding only a comment returns the branch name unchanged.
        assertEquals("main", BranchSpec.match("# none", "main"))
        // The BranchSpec in the misc package is checked on its own matching and too-short cases.
        val older = jetbrains.youtrack.integration.misc.BranchSpec
        assertEquals(listOf("foo", null), listOf("refs/foo-x", "refs/foo-y").map { older.match("+:refs/(*)-x", it) })
        assertNull(older.match("+:ab*ba", "aba"))
    }

    @Test
    fun `the REST action is made and updated through its processor, its field a build or version one`() {
        val demo = Plugin.newDemo()
        // The action is deleted first, so the REST update has to create one.
        val tc = demo.ci().also { tx { it.branchAction!!.delete() } }
        val (versions, other) = tx { listOf(FieldTypes.multiVersion, FieldTypes.string).map { field(demo.project, it.id, it) } }
        // This local asUser wraps the processor in its REST view inside a transaction as the given
        // user, creating the user when missing.
        fun <T> asUser(login: String, block: (TeamcityProcessorRest) -> T) = tx {
            principalManager.setLoggedInUser(XdUser.findByLogin(login) ?: XdUser.new { this.login = login })
            try { block(XodusDatabase.wrap(TeamcityProcessorRest::class.java, tc.entity)) } finally { principalManager.setLoggedInUser(null) }
        }
        asUser("john") { rest ->
            rest.updateFrom(payload<TeamcityProcessorRest> { branchAction = payload { command = "Fixed"; processMatchingIssues = true; buildField = payload<VersionProjectCustomField>(versions.xdId) } })
            val action = rest.branchAction!!
            assertTrue(action.buildField is VersionProjectCustomField)
            // A field of a type other than build or version is refused with BadRequestException.
            assertThrows<BadRequestException> { action.updateFrom(payload<TeamcityBranchActionRest> { buildField = payload<EnumProjectCustomField>(other.xdId) }) }
            // The new action has the default GREEN option and points back to its processor.
            assertEquals(listOf("Fixed", true, "GREEN", tc), tc.branchAction!!.run { listOf(command, processMatchingIssues, buildProcessingOption.name, buildProcessor) })
            rest.updateFrom(payload<TeamcityProcessorRest> { branchAction = payload { buildProcessingOption = payload { setPayloadValue("name", "ALL_BUILDS") } } })
            assertEquals(Option.ALL_BUILDS, tc.branchAction!!.buildProcessingOption)
        }
        // eve is created fresh by the helper, and updating the action as eve is refused with
        // ForbiddenException.
        assertThrows<ForbiddenException> { asUser("eve") { it.branchAction!!.updateFrom(payload<TeamcityBranchActionRest> { command = "Open" }) } }
    }
}
