/*
 * Stores a VCS change processor as a persisted entity that ties one VCS server to one main project
 * and any number of related projects, and lets a project query the processors that touch it.
 * Visibility runs through isAccessible, which canSeeChanges uses by default, while isEnabled needs
 * a set server, the enabled flag and the registry service for this processor to all agree. The
 * logging helpers put the subclass's logPrefix in front of each message. Subclasses supply the
 * super user, the log prefix and the four no-user reason values.
 */
package jetbrains.youtrack.integration.persistence

import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.heldesk.projectReportersProvider
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.Access
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiProperty
import jetbrains.youtrack.core.annotations.ApiPropertyAccess
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.integration.service.progressStateHolder
import jetbrains.youtrack.integration.service.serviceRegistry
import jetbrains.youtrack.integration.service.vcsCommonService
import jetbrains.youtrack.integration.service.vcsLogger
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.util.isDefined

/**
 * A processor matches when this project is its main project or one of its related projects, and
 * since this is one filter over all processors, each one appears at most once.
 */
val XdProject.vcsChangesProcessors: XdQuery<XdVcsChangeProcessor>
  get() {
    val project = this
    return XdVcsChangeProcessor.all().filter { it.project.eq(project).or(it.relatedProjects.contains(project))}
  }

@ApiClass
@ApiDoc("An entity that retrieves VCS changes and creates their representation in YouTrack.")
@ApiSince("2018.1.38923")
@ApiVisualIgnore
abstract class XdVcsChangeProcessor(entity: Entity) : XdEntity(entity) {

    /**
     * The companion is the entity type, kept in the transient store container, and backs queries
     * such as all() and filter.
     */
    companion object : XdNaturalEntityType<XdVcsChangeProcessor>("ChangesProcessor", TransientStoreContainer)

    @ApiProperty(access = ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R))
    @ApiDoc("The VCS server that the processor connects to.")
    @ApiSince("2018.1.38923")
    var server by xdLink1(XdVcsServer, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * Deleting the main project also deletes the processor.
     */
    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * With CLEAR, deleting a related project only drops it from this set and keeps the processor.
     */
    val relatedProjects by xdLink0_N(XdProject, onTargetDelete = OnDeletePolicy.CLEAR)

    var enabled by xdBooleanProp()

    /**
     * isAccessible treats an empty set as no group restriction.
     */
    val visibleForGroups by xdLink0_N(XdUserGroup)

    var taxidermy by xdBooleanProp()

    var addComments by xdBooleanProp()

    var skipLookupIssuesInBranchName by xdBooleanProp()

    var touchMeToMakeToCallListeners by xdLongProp()

    var scheduledForRemoval by xdBooleanProp()

    /**
     * True when enabled, project or relatedProjects hold pending changes; subclasses may widen the
     * check.
     */
    open val hasSensitiveChanges: Boolean
        get() = hasChanges(XdVcsChangeProcessor::enabled) || hasChanges(XdVcsChangeProcessor::project) || hasChanges(XdVcsChangeProcessor::relatedProjects)


    /**
     * The default keeps every user and keeps their order.
     */
    open fun filterIsRelevant(users: List<XdUser>): List<XdUser> = users

    abstract fun correspondingSuperUser(): XdSuperUser

    open fun canSeeChanges(user: XdUser) = isAccessible(user)

    /**
     * The default returns the message unchanged.
     */
    open fun postProcess(commitMessage: String) = commitMessage

    /**
     * Only relatedProjects is checked, so an issue in the main project alone gives false.
     */
    open fun isRelatedFor(issue: XdIssue): Boolean {
        return this.relatedProjects.contains(issue.project)
    }


    abstract val logPrefix: String

    /**
     * Prefixes the message with the subclass's logPrefix; the three helpers below do the same at
     * debug and error level.
     */
    fun logInfo(message: String) = vcsLogger.info { logPrefix + message }

    fun logDebug(message: String) = vcsLogger.debug { logPrefix + message }

    fun logError(message: String) = vcsLogger.error { logPrefix + message }

    fun logError(message: String, e: Throwable) = vcsLogger.error(e) { logPrefix + message }

    fun logException(e: Throwable, message: String, asError: Boolean, addStateMessage: Boolean) =
        vcsCommonService.logException(this, e, message, asError, addStateMessage)

    fun setProgressMessage(message: String) = progressStateHolder.setProgressMessage(this, message)


    abstract val NO_USER_REASON: XdNoUserReason

    abstract val MULTI_USER_REASON: XdNoUserReason

    abstract val NOT_COMMITER_USER_REASON: XdNoUserReason

    abstract val NO_EMAIL_REASON: XdNoUserReason


    /**
     * The default is the URL of the linked server.
     */
    open val debugDestinationUrl: String
        get() = server.url

    /**
     * Checks run in order: a processor scheduled for removal hides from everyone, service and
     * system users included, and service or system users then see it. Any other user must not be a
     * reporter in the main project and must pass one group test: no groups set, a group with
     * allUsersGroup true, or a shared group. For example, a processor visible to group A only
     * hides from a user in group B alone.
     */
    open fun isAccessible(user: XdUser): Boolean {
        if (this.scheduledForRemoval) return false
        if (user.isService || user.isSystem) return true
        return !projectReportersProvider.isReporter(user, this.project) && (this.visibleForGroups.isEmpty || this.visibleForGroups.filter { it.allUsersGroup.eq(true) }.isNotEmpty || user.groups.intersect(this.visibleForGroups).isNotEmpty)
    }

    open fun isEnabled(): Boolean {
        // The && chain stops early, so the server is read only once it is known to be defined, and
        // the registry is asked only when the enabled flag is true.
        return this.isDefined(XdVcsChangeProcessor::server) && this.enabled && serviceRegistry.serviceOf(this@XdVcsChangeProcessor).isEnabled(this.server)
    }
}
