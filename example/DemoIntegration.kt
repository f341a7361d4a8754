/*
 * Implements a demo VCS integration whose repository is an in-memory commit history per server
 * URL. push appends commits under the server's url. pull runs a pulling pipeline whose last step,
 * FetchCommits, reads the commits past the processor's fetchedCount and turns each into a
 * DemoChangeDTO with its author resolved to a host user. It passes them to
 * vcsChangesService.processChanges and then moves fetchedCount to the history's size. Commits must
 * be pushed before a pull can see them, and servers with the same url share one history.
 */
package example

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.gap.vcs.VcsChange
import jetbrains.youtrack.integration.service.AbstractVcsService
import jetbrains.youtrack.integration.service.AbstractVcsUrlProvider
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.pulling.PipelinePullingContext
import jetbrains.youtrack.integration.service.pulling.PullAction
import jetbrains.youtrack.integration.service.pulling.PullingPipeline
import jetbrains.youtrack.integration.service.pulling.ResetStateMessageAction
import jetbrains.youtrack.integration.service.pulling.UpdateLastFetchStart
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdIntProp
import org.springframework.stereotype.Service

/** One commit of the demo VCS. */
data class DemoCommit(val version: String, val author: String, val authorName: String, val date: Long?, val branch: String?, val message: String)

class DemoVcsServer(entity: Entity) : XdVcsServer(entity) {
    companion object : XdNaturalEntityType<DemoVcsServer>("DemoVcsServer", TransientStoreContainer)

    /**
     * Ties server entities to the service through the same "Demo" constant the service reports as
     * its integrationType.
     */
    override val integrationType: String get() = DemoVcsService.INTEGRATION_TYPE
}

class DemoChangesProcessor(entity: Entity) : XdVcsChangeProcessor(entity) {
    companion object : XdNaturalEntityType<DemoChangesProcessor>("DemoChangesProcessor", TransientStoreContainer)

    /** How many commits of the server's history the processor has read. */
    var fetchedCount by xdIntProp()

    override fun correspondingSuperUser(): XdSuperUser = XdSuperUser.named("demo-integration")
    override val logPrefix: String get() = "Demo [${project.shortName}<-${server.url}]: "
    /**
     * toDto passes NO_USER_REASON, MULTI_USER_REASON and NOT_COMMITER_USER_REASON to resolveUser;
     * NO_EMAIL_REASON is not used in this file.
     */
    override val NO_USER_REASON: XdNoUserReason get() = XdNoUserReason.GITLAB_NO_USER_FOUND_IN_YOUTRACK
    override val MULTI_USER_REASON: XdNoUserReason get() = XdNoUserReason.GITLAB_USER_NOT_UNIQUE
    override val NOT_COMMITER_USER_REASON: XdNoUserReason get() = XdNoUserReason.VCS_NOT_IN_COMMITTERS_GROUP
    override val NO_EMAIL_REASON: XdNoUserReason get() = XdNoUserReason.GITLAB_NO_EMAIL
}

class DemoChangeDTO : CommonChangeDTO {
    /**
     * Left empty for mapChange, where tweakChangeDto fills it from a stored change.
     */
    constructor()
    constructor(processor: DemoChangesProcessor, resolution: UserResolution, commit: DemoCommit, index: Int) : super(null, processor, resolution) {
        // The id is the commit's index in the server's whole history, across all pushes: the third
        // commit ever pushed gets "2", whichever pull reads it.
        id = index.toString()
        version = commit.version
        comment = commit.message
        branch = commit.branch
        date = commit.date
        // Every commit reports one file, whatever it touched.
        files = 1
    }
}

object DemoUrlProvider : AbstractVcsUrlProvider<DemoChangesProcessor>() {
    /**
     * URLs are relative: a commit with version abc123 maps to "commit/abc123".
     */
    override fun relativeVcsURL(processor: DemoChangesProcessor) = "log"
    override fun relativeVcsURL(processor: DemoChangesProcessor, vcsItem: XdVcsChange) = "commit/${vcsItem.version}"
    override fun relativePullRequestURL(processor: DemoChangesProcessor, vcsItem: XdPullRequest) = "pull/${vcsItem.id}"
}

/** The demo integration's service: its VCS is an in-memory history of commits per server URL. */
@Service
class DemoVcsService : AbstractVcsService<DemoChangesProcessor>() {
    companion object {
        const val INTEGRATION_TYPE = "Demo"
    }

    /**
     * Keyed by server url and held only in this service instance.
     */
    private val history = mutableMapOf<String, MutableList<DemoCommit>>()

    override val entityType get() = DemoChangesProcessor
    override val integrationType get() = INTEGRATION_TYPE
    override val urlProvider get() = DemoUrlProvider

    /** Commits are pushed to the server's history. */
    fun push(server: DemoVcsServer, commits: List<DemoCommit>) {
        // Appends without checking versions, so pushing a commit twice stores it twice and a later
        // pull processes both copies.
        history.getOrPut(server.url) { mutableListOf() } += commits
    }

    /**
     * An unknown url yields an empty list, so a pull then processes nothing.
     */
    private fun commitsOf(processor: DemoChangesProcessor) = history[processor.server.url].orEmpty()

    fun toDto(processor: DemoChangesProcessor, commit: DemoCommit, index: Int): DemoChangeDTO {
        val resolution = userResolutionService.resolveUser(processor, commit.authorName, commit.author,
            processor.NO_USER_REASON, processor.MULTI_USER_REASON, processor.NOT_COMMITER_USER_REASON)
        return DemoChangeDTO(processor, resolution, commit, index)
    }

    /**
     * Finds the first commit with exactly this version and keeps its index, so the DTO gets the
     * same id that FetchCommits gives it; returns null when no commit matches.
     */
    override fun tryFindChange(processor: DemoChangesProcessor, hash: String, change: VcsChange?): CommonChangeDTO? =
        commitsOf(processor).withIndex().firstOrNull { it.value.version == hash }?.let { toDto(processor, it.value, it.index) }

    override fun mapChange(change: XdVcsChange): CommonChangeDTO = DemoChangeDTO().also { tweakChangeDto(change, it) }

    /** Reads the processor's new commits through the pulling pipeline, as the integration's scheduled job does. */
    fun pull(processor: DemoChangesProcessor): PipelinePullingContext? =
        object : PullingPipeline<PipelinePullingContext>(processor, listOf(ResetStateMessageAction(), UpdateLastFetchStart(), FetchCommits())) {
            override fun newContext() = PipelinePullingContext(processor)
        }.execute()

    private inner class FetchCommits : PullAction<PipelinePullingContext> {
        override fun tryPrepare(context: PipelinePullingContext) = true

        override fun process(context: PipelinePullingContext) {
            val processor = context.processor as DemoChangesProcessor
            executeProcessing(processor, transactional { processor.correspondingSuperUser() }) {
                transactional {
                    val commits = commitsOf(processor)
                    // Example: with fetchedCount 2 and five commits, the commits at indices 2, 3
                    // and 4 are mapped lazily as processChanges consumes them, and fetchedCount
                    // then becomes 5.
                    val from = processor.fetchedCount
                    vcsChangesService.processChanges(processor, commits.drop(from).asSequence().mapIndexed { i, commit -> toDto(processor, commit, from + i) })
                    // Set only after processChanges returns, so if it throws this line is skipped
                    // and the next pull reads the same commits again.
                    processor.fetchedCount = commits.size
                }
            }
        }
    }
}
