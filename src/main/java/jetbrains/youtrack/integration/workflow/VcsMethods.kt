/*
 * Provides the scripting-API extension properties and functions for issues, projects, VCS change
 * processors, pull requests and VCS changes. It also provides findChange, which resolves a typed
 * version string into a change DTO for manual attachment. findChange first rejects versions
 * already attached to the issue. It then gathers enabled, accessible processors of the issue's
 * project or related projects. It reuses a stored change held by another issue before asking each
 * processor's VCS service in turn. Every DTO it returns goes through prepareToAttach. URL members
 * delegate to the processor's urlProvider.
 */
package jetbrains.youtrack.integration.workflow

import javax.ws.rs.NotFoundException

import jetbrains.youtrack.api.statistics.StatisticsProvider
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.integration.gap.vcs.VcsChange
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequestState
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.persistence.vcs.pullRequests as xdPullRequests
import jetbrains.youtrack.integration.persistence.vcs.vcsChanges as xdVcsChanges
import jetbrains.youtrack.integration.service.serviceRegistry
import jetbrains.youtrack.integration.service.urlProvider
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.and
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

/**
 * A null version, or one that is empty after trimming, returns null before any lookup. Inside run,
 * this is the trimmed version string.
 */
fun XdIssue.findChange(version: String?, change: VcsChange? = null) = version?.trim()?.takeIf { it.isNotEmpty() }?.run {
    val vcsServiceRegistry = serviceRegistry
    // Logged once for every non-blank version, even when the change turns out to be attached
    // already.
    statisticsService.logEvent(ServiceLocator.getBean<StatisticsProvider>("findChangesForManAttach"))
    // Attached changes are mapped to DTOs so their versions compare in the same form the services
    // produce.
    val vcsChangeList: List<CommonChangeDTO> = vcsChanges.map { vcsServiceRegistry.serviceOf(it.processor).mapChange(it) }
    // An exact match among the issue's own changes yields null. No lookup takes place, so the same
    // commit is not attached twice.
    if (vcsChangeList.any { it.version == this }) null else {
        val issueProject = project
        // This includes processors of projects that list the issue's project in relatedProjects,
        // not only the project's own processors.
        val processors = XdVcsChangeProcessor.all().filter { (it.project eq issueProject) or (it.relatedProjects contains issueProject) }.asSequence()
            .filter {
                val vcs = vcsServiceRegistry.serviceOf(it)
                // A processor counts only if all three checks pass: its service reports it
                // enabled, the logged-in user can access it, and the service agrees to attach to
                // this issue.
                vcs.isEnabled(it) && it.isAccessible(loggedInUser) && vcs.shouldAttachChange(this@findChange, it)
            }.toList()
        // The lookup first reuses a stored change whose version matches exactly or in lowercase,
        // belongs to another issue, and shares a processor with the filtered list. If none exists,
        // processors are asked in order: those of the issue's own project first, then by xdId. For
        // example, an other-project processor with xdId 1 comes after an own-project one with xdId
        // 5.
        XdVcsChange.all().query(((VcsMethodsVersionProperty eq this) or (VcsMethodsLowercaseVersionProperty eq lowercase())) and (VcsMethodsIssueProperty ne this@findChange))
            .asSequence().filter { processors.intersect(it.processors.asIterable()).isNotEmpty() }.firstOrNull()?.let {
                vcsServiceRegistry.serviceOf(it.processor).mapChange(it)
            }?.let { prepareToAttach(it, this@findChange) }
            ?: processors.sortedWith(Comparator { p1, p2 ->
                if (p1.project == issueProject) if (p2.project == issueProject) p1.xdId.compareTo(p2.xdId) else -1
                else if (p2.project == issueProject) 1 else p1.xdId.compareTo(p2.xdId)
            }).firstNotNullOfOrNull {
                try {
                    // The first non-null result wins, and later processors are not queried.
                    vcsServiceRegistry.serviceOf(it).tryFindChange(it, this, change)
                } catch (e: NotFoundException) {
                    null // just continue, no commits found through this processor, will try through others
                } catch (t: Throwable) {
                    // Failures wrapping a NotFoundException are treated as a plain miss and are
                    // not logged. Every failure yields null so the next processor is tried.
                    if (t.cause !is NotFoundException) {
                        // log it
                        it.logDebug("Error in getCommit for ${t.message}")
                    }
                    null
                }
            }?.let {
                prepareToAttach(it, this@findChange)
            }
    }
}

@ApiMethod(scopes = [])
@ApiSince("2018.1.38923")
@ApiDoc("The list of commits that are associated with the issue.")
val XdIssue.vcsChanges: Iterable<XdVcsChange> get() = xdVcsChanges.asIterable()

@ApiMethod(scopes = [])
@ApiSince("2020.3")
@ApiDoc("The list of pull requests that are associated with the issue.")
val XdIssue.pullRequests: Iterable<XdPullRequest> get() = xdPullRequests.asIterable()

@ApiMethod(scopes = [])
@ApiSince("2020.3")
@ApiDoc("The list of pull requests that are associated with the changes processor.")
val XdVcsChangeProcessor.pullRequests: Iterable<XdPullRequest> get() = XdPullRequest.filter { it.processor eq this@pullRequests }.asIterable()

@ApiMethod(scopes = [])
@ApiSince("2020.3")
@ApiDoc("The list of commits that are associated with the changes processor.")
val XdVcsChangeProcessor.vcsChanges: Iterable<XdVcsChange> get() = XdVcsChange.filter { it.processor eq this@vcsChanges }.asIterable()

@ApiMethod(scopes = [])
@ApiSince("2020.3")
@ApiDoc("The list of VCS change processors that are integrated with the project.")
val XdProject.changesProcessors: Iterable<XdVcsChangeProcessor> get() = XdVcsChangeProcessor.filter { it.project eq this@changesProcessors }.asIterable()

@ApiMethod(scopes = [])
@ApiSince("2020.3")
@ApiDoc("The previous state of the pull request.")
val XdPullRequest.previousState: XdPullRequestState?
  get() {
    // The result is the second-to-last entry of changes. With three entries it is index 1; with
    // zero or one entry it is null.
    val versions = changes.toList()
    if (versions.size > 1) {
      return versions[versions.size - 2].state
    }

    return null
  }

@ApiMethod(scopes = [])
@ApiSince("2021.1")
@ApiDoc("The URL of the pull request.")
val XdPullRequest.url: String
  get() =  processor.urlProvider.urlOf(processor, this)


@ApiMethod(scopes = [])
@ApiSince("2021.2")
@ApiDoc("Returns the URL for a specific VCS change.")
@ApiDocReturns("The URL of the VCS change.")
fun XdVcsChange.getUrl(@ApiDoc("The entity that retrieved the VCS change and created its representation in YouTrack.") processor: XdVcsChangeProcessor): String {
  return processor.urlProvider.urlOf(processor, this)
}


@ApiMethod(scopes = [])
@ApiSince("2021.2")
@ApiDoc("The URL of the change processor. Integrations with TeamCity, Jenkins, GitLab CI/CD, and Upsource return the web address of the build configuration or project page.")
val XdVcsChangeProcessor.url: String
  get() = urlProvider.urlOf(this)


@ApiMethod(scopes = [])
@ApiSince("2020.1.1331")
@ApiDoc("Checks whether the specified user has access to view the VCS change.")
@ApiDocReturns("When 'true', the specified user has access to view the VCS change. Otherwise, 'false'.")
fun XdVcsChange.isVisibleTo(@ApiDoc("The user to check.") user: XdUser) = processors.asIterable().any { it.isAccessible(user) }

@ApiMethod(scopes = [])
@ApiSince("2018.1.38923")
@ApiDoc("The list of change processors that the VCS change can be retrieved from.")
val XdVcsChange.changesProcessors: Iterable<XdVcsChangeProcessor>
  get() = sequenceOf(processor).plus(processors.asSequence().filter { it != processor }).asIterable()

@ApiMethod(scopes = [])
@ApiSince("2018.1.38923")
@ApiDoc("""The date when the change was applied, as returned by the VCS.
Use `VcsChange.created` instead.
@deprecated 2018.1.39547""")
/**
 * A Kotlin member wins over an extension of the same name, so this reads the entity's own date and
 * converts it to milliseconds.
 */
val XdVcsChange.date: Long? get() = date?.millis

@ApiMethod(scopes = [])
@ApiSince("2018.1.39547")
@ApiDoc("The date when the change was applied, as returned by the VCS.")
val XdVcsChange.created: Long? get() = created

/**
 * The given DTO is changed in place and the same instance is returned. Its source is cleared, it
 * is bound to the issue, and it is marked manually attached.
 */
fun prepareToAttach(dto: CommonChangeDTO, issue: XdIssue): CommonChangeDTO {
  dto.issue = issue
  dto.source = null
  dto.state = XdVcsChange.MANUALLY_ATTACHED
  return dto
}
