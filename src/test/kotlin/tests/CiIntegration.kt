/*
 * Declares a small build-server integration for the tests, in the shape a plugin hands in:
 * persisted types, a build DTO with its adapter, Spring services and REST views. A test builds a
 * TestBuildDTO and calls TestBuildsService.process. That call wraps the processor in an adapter,
 * applies the build through the base service's apply, then records the build's start as the
 * processor's last build date, all in one transaction. The adapter reads the action and that date
 * from the processor. The service's hooks set the server and id on the XdBuild and fill the branch
 * placeholder of commands.
 */
package tests

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.main.entityDelegate
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.integration.gap.ChangesProcessor
import jetbrains.youtrack.integration.gap.VcsServer
import jetbrains.youtrack.integration.gap.ci.*
import jetbrains.youtrack.integration.gap.vcs.VcsChange
import jetbrains.youtrack.integration.persistence.*
import jetbrains.youtrack.integration.persistence.ci.BuildProcessor
import jetbrains.youtrack.integration.persistence.ci.XdAbstractBranchAction
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.*
import jetbrains.youtrack.integration.service.ci.*
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdNullableLongProp
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.stereotype.Service

// A minimal TeamCity integration as such a plugin hands it in (entities, build DTO and adapter, services, REST wrappers).

class TeamcityServer(entity: Entity) : XdVcsServer(entity) {
    /**
     * Entities of this type are kept in the transient store container.
     */
    companion object : XdNaturalEntityType<TeamcityServer>("TeamcityServer", TransientStoreContainer)

    /**
     * The integration type names this kind of server; TeamcityService returns the same string.
     */
    override val integrationType get() = "TeamcityTest"
}

class TeamcityProcessor(entity: Entity) : XdVcsChangeProcessor(entity), BuildProcessor {
    companion object : XdNaturalEntityType<TeamcityProcessor>("TeamcityProcessor", TransientStoreContainer)

    /**
     * Deleting the action clears this link instead of blocking the delete.
     */
    var branchAction by xdLink0_1(TeamcityBranchAction, onTargetDelete = OnDeletePolicy.CLEAR)
    /**
     * Stays null until the first processed build sets it.
     */
    var lastBuildDate by xdNullableLongProp()

    /**
     * Returns the named super user; the service's integrationUser uses the same name.
     */
    override fun correspondingSuperUser() = XdSuperUser.named("teamcity-test")
    override val logPrefix get() = "TeamCity test: "
    /**
     * The three reasons below all return this same value.
     */
    override val NO_USER_REASON get() = XdNoUserReason.TEAMCITY_NO_USER
    override val MULTI_USER_REASON get() = NO_USER_REASON
    override val NOT_COMMITER_USER_REASON get() = NO_USER_REASON
    override val NO_EMAIL_REASON get() = NO_USER_REASON
}

class TeamcityBranchAction(entity: Entity) : XdAbstractBranchAction(entity) {
    companion object : XdNaturalEntityType<TeamcityBranchAction>("TeamcityBranchAction", TransientStoreContainer)

    var buildProcessor by xdLink0_1(TeamcityProcessor)
}

/** A finished build; the messages of its changes name its related issues. */
class TestBuildDTO(number: String, status: BuildStatus?, start: Long, messages: List<String> = emptyList(), branch: String? = null) : CommonBuildDTO() {
    init {
        // A number that is not numeric gives id 0, so 1.0 gives 0 while 101 gives 101.
        id = number.toLongOrNull() ?: 0; this.number = number; this.status = status; this.start = start; this.branch = branch
        // Related issues are the ids found in the messages plus what getIssueFromBranch returns,
        // collected into a set so duplicates count once.
        relatedIssues = messages.flatMap { it.extractIssuesIds() }.toSet() + getIssueFromBranch()
    }
}

class TestBuildAdapter(private val processor: TeamcityProcessor) : BuildProcessingAdapter(processor) {
    override val lastBuildDate get() = processor.lastBuildDate
    /**
     * Throws through !! when the processor has no branch action.
     */
    override val action get() = processor.branchAction!!
    override fun hasBuildTaxidermy() = processor.taxidermy
    /**
     * Each call makes a new object whose values are read from the processor and action at that
     * moment.
     */
    override fun toNotificationDTO() = object : BuildServerMappingDTO {
        override val serverUrl = processor.server.url
        override val project = processor.project
        override val command = action.command
        override val integrationName = "TeamCity test"
    }
}

@Service
class TestBuildsService : BuildsIntegrationService<TestBuildDTO, TestBuildAdapter>() {
    override val vcsCommonService get() = jetbrains.youtrack.integration.service.vcsCommonService
    override val integrationUser get() = XdSuperUser.named("teamcity-test")

    /**
     * Ties the build to the processor's server and stores the DTO id.
     * TeamcityUrlProvider.buildHref builds the link from the two, so build 101 links to the server
     * URL plus /build/101.
     */
    override fun postProcessBuild(build: XdBuild, adapter: TestBuildAdapter, dto: TestBuildDTO) {
        build.server = adapter.buildProcessor.server
        build.buildId = dto.id
    }

    /**
     * Both hooks are empty, so these steps do nothing extra in tests.
     */
    override fun startProcessingIssues(adapter: TestBuildAdapter, dto: TestBuildDTO, query: String) {}
    override fun startProcessingRelatedIssues(adapter: TestBuildAdapter, dto: TestBuildDTO) {}

    /** `${build.branch}` in the command: a build without a branch fails. */
    override fun String.applyBuildParams(dto: TestBuildDTO) =
        if ("\${build.branch}" in this) replace("\${build.branch}", dto.branch ?: throw IllegalStateException("Build ${dto.number} has no branch")) else this

    /** Applies a finished build, as the integration's job does. */
    fun process(processor: TeamcityProcessor, build: TestBuildDTO) = transactional {
        // apply runs before lastBuildDate is updated, so while it runs the adapter still reports
        // the previous build's date.
        apply(build, TestBuildAdapter(processor))
        processor.lastBuildDate = build.start
    }
}

object TeamcityUrlProvider : AbstractVcsUrlProvider<TeamcityProcessor>(), BuildUrlProvider {
    /**
     * Relative URLs of changes and pull requests are empty strings in this integration.
     */
    override fun relativeVcsURL(processor: TeamcityProcessor) = ""
    override fun relativeVcsURL(processor: TeamcityProcessor, vcsItem: XdVcsChange) = ""
    override fun relativePullRequestURL(processor: TeamcityProcessor, vcsItem: XdPullRequest) = ""
    /**
     * The build link is the server URL, then /build/, then the build id.
     */
    override fun buildHref(server: XdVcsServer, build: XdBuild) = "${server.url}/build/${build.buildId}"
}

@Service
class TeamcityService : AbstractVcsService<TeamcityProcessor>() {
    override val entityType get() = TeamcityProcessor
    override val integrationType get() = "TeamcityTest"
    override val urlProvider get() = TeamcityUrlProvider
    /**
     * No change is ever found by hash, and mapChange throws if it is called.
     */
    override fun tryFindChange(processor: TeamcityProcessor, hash: String, change: VcsChange?) = null
    override fun mapChange(change: XdVcsChange) = throw UnsupportedOperationException()
}

/** For the build decorator: the service of the integration's servers. */
@Configuration(proxyBeanMethods = false)
class TeamcityBeans {
    @Bean
    fun teamcityTestBuildLinks(service: TeamcityService): Pair<XdEntityType<out XdVcsServer>, VcsService<*>> = TeamcityServer to service
}

open class TeamcityProcessorRest : ChangesProcessor() {
    /**
     * The entity is read through entityDelegate as a TeamcityProcessor.
     */
    override val xdEntity: TeamcityProcessor by entityDelegate()
    /**
     * This REST view always reports no server.
     */
    override val server: VcsServer<*>? get() = null

    /**
     * The action links back through its buildProcessor property, and the lambda accepts every
     * pair.
     */
    var branchAction: TeamcityBranchActionRest? by branchAction<TeamcityProcessorRest, TeamcityBranchActionRest>("buildProcessor") { _, _ -> true }

    override fun updateFrom(that: jetbrains.gap.resource.Entity) =
        applyBranchAction(that as TeamcityProcessorRest, TeamcityBranchActionRest::class, TeamcityProcessorRest::branchAction) {
            // Called by applyBranchAction when it needs a new action: it makes an entity and wraps
            // it as its REST type.
            XodusDatabase.wrap(TeamcityBranchActionRest::class.java, TeamcityBranchAction.new().entity)
        }
}

open class TeamcityBranchActionRest : AbstractBranchAction<TeamcityProcessorRest>() {
    /**
     * The processor is read through the directed helper as a TeamcityProcessorRest.
     */
    override val buildProcessor: TeamcityProcessorRest? by directed(TeamcityProcessorRest::class.java)
}
