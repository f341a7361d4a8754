/*
 * Exposes a stored VCS changes processor (xdEntity) as a REST resource whose fields are read and
 * written through gap metadata delegates, with subclasses supplying the server. An update runs
 * updateFrom, which applies the basic fields under project permission checks and then, if a server
 * is given, adds this processor to that server's changesProcessors. Related projects are merged so
 * that projects the caller cannot see are kept. Deletion only marks the entity and creates a
 * removal job, and isAccessible hides marked processors. filterByProject turns stored processors
 * back into resources through changesProcessorAwareCollection.
 */
package jetbrains.youtrack.integration.gap

import jetbrains.charisma.persistent.security.ChildLinkGroupFactory
import javax.ws.rs.ForbiddenException
import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.simple
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.findSecured
import jetbrains.youtrack.gaprest.exception.requireNotNull
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.integration.persistence.job.XdDeleteVcsChangesProcessorJob
import jetbrains.youtrack.integration.persistence.vcsChangesProcessors
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.intersect
import kotlinx.dnq.util.getOldValue

/**
 * Shared by every ChangesProcessor and passed as the resource group for visibleForGroups.
 */
val childLinkGroup: ChildLinkGroupFactory<ChangesProcessor> = ChildLinkGroupFactory()

abstract class ChangesProcessor : DatabaseEntity() {
  override val xdEntity: XdVcsChangeProcessor by entityDelegate()

  var project: Project? by directed(Project::class.java)

  var relatedProjects: Collection<Project> by directed_many(Project::class.java)
  // True when any related project is outside the caller's READ_PROJECT_BASIC set. For example,
  // with related {A, B} and visible {A}, the size test 1 < 2 already gives true; the any() test
  // catches the case where the visible set is larger but still misses one.
  open val hasInvisibleRelatedProjects: Boolean by readOnlyDelegate<Boolean>() {
    val visibleProjects = allVisibleProjects()
    visibleProjects.size < relatedProjects.size || relatedProjects.any { !visibleProjects.contains(it.xdEntity) }
  }

  var enabled: Boolean by boolean()

  // Both filtered fields are shown only when the processor's project can be updated; with no
  // project, securityFilter gives false.
  var visibleForGroups: Collection<UserGroup> by directed_many(UserGroup::class.java).resource(childLinkGroup).filter(securityFilter)
  var addComments: Boolean by boolean().filter(securityFilter)
  // Stored inverted in skipLookupIssuesInBranchName; see
  // ChangesProcessorLookupIssuesInBranchNameDelegate.
  var lookupIssuesInBranchName: Boolean by delegate<Boolean> {
    ChangesProcessorLookupIssuesInBranchNameDelegate(this, simple())
  }

  abstract val server: VcsServer<*>?

  open val progress: ChangesProcessorProgress by readOnlyDelegate {
      ChangesProcessorProgress(this)
    }

  // Basic fields and their permission checks run before the processor is attached to the server
  // found for the incoming server reference.
  override fun updateFrom(that: Entity) {
    updateBasicFrom(that)
    if (that.provides(ChangesProcessor::server)) {
      ((that as ChangesProcessor).server!!.find().changesProcessors as MutableCollection<ChangesProcessor>).add(this)
    }
  }

  protected fun updateBasicFrom(that: Entity) {
    applyLink(that, ChangesProcessor::project)
    // The project must be present before the settings check below dereferences it with !!.
    requireNotNull(ChangesProcessor::project)
    if (!project!!.canUpdateSettings()) {
      throw ForbiddenException()
    }

    updateRelatedProjects(that)
    apply(that, ChangesProcessor::enabled)
    apply(that, ChangesProcessor::addComments)
    // A new processor created without this field gets skip = true, so lookupIssuesInBranchName
    // reads as false. In every other case the incoming value is applied.
    if (entity.isNew && !that.provides(ChangesProcessor::lookupIssuesInBranchName)) {
      xdEntity.skipLookupIssuesInBranchName = true
    } else {
      apply(that, ChangesProcessor::lookupIssuesInBranchName)
    }

    apply(that, ChangesProcessor::visibleForGroups, ChangesProcessorVisibleForGroupsUpdate)
  }

  // The new value is incoming plus the current projects the caller cannot see. Example: current
  // {A, H} with H hidden and incoming {A, B}: B must be updatable, H is kept, and the result is
  // {A, B, H}. Hidden projects missing from incoming pass the removal check and are then put back.
  private fun updateRelatedProjects(that: Entity) {
    applyCollection(that, ChangesProcessor::relatedProjects) {
      val incoming = it.relatedProjects.map { it.findSecured() }
      val current = relatedProjects.toList()
      val visibleProjects = allVisibleProjects()
      val updatableProjects = allUpdatableProjects()
      (current - incoming).forEach {
        if (visibleProjects.contains(it.xdEntity) && !updatableProjects.contains(it.xdEntity)) {
          throw ForbiddenException("No permissions to remove ${it.shortName}")
        }
      }

      (incoming - current).forEach {
        if (!updatableProjects.contains(it.xdEntity)) {
          throw ForbiddenException("No permission to add ${it.shortName}")
        }
      }

      // keep the related projects the current user cannot see
      incoming + (current - visibleProjects.map { XodusDatabase.wrap(Project::class.java, it.entity) })
    }
  }

  // Starts a run only when the incoming entity explicitly sets progress.running to true.
  // assertIdle rejects the request with 405 if a run is already going, and server must be non-null
  // here.
  protected fun updateProgress(that: Entity, launch: (XdVcsServer, XdVcsChangeProcessor) -> Unit) {
    if (that is ChangesProcessor && that.provides(ChangesProcessor::progress) && that.progress.provides(ChangesProcessorProgress::running) && that.progress.running) {
      progress.assertIdle()

      launch(server!!.xdEntity, xdEntity)
    }
  }

  // Marked processors are always hidden. An app admin sees any processor whose project is
  // accessible. Everyone else needs an accessible project and either the right to see changes or
  // the right to update the project; a null project counts as true in both places.
  protected override fun isAccessible(): Boolean {
    if (xdEntity.scheduledForRemoval) {
      return false
    }

    if (security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP)) {
      if (project?.canAccess() ?: false) {
        return true
      }
    }

    val canSeeChangesOrUpdateProject = xdEntity.canSeeChanges(loggedInUser) || (project?.canUpdate() ?: true)
    return (project?.canAccess() ?: true) && canSeeChangesOrUpdateProject
  }

  // Marks the entity so isAccessible hides it and sets server to the value getOldValue reports,
  // which throws if that is null. It then creates a deletion job carrying the processor, its
  // project and its logPrefix.
  override fun delete() {
    val xdEntity = xdEntity
    xdEntity.scheduledForRemoval = true
    xdEntity.server = xdEntity.getOldValue(XdVcsChangeProcessor::server)!!
    XdDeleteVcsChangesProcessorJob.new {
      name = xdEntity.logPrefix
      processor = xdEntity
      project = xdEntity.project
    }.onCreate()
  }

  // Returned as a set so the contains checks in this class are lookups.
  private fun allVisibleProjects(): Set<XdProject> {
    return security.getProjects(loggedInUser, Permission.READ_PROJECT_BASIC, true).toSet()
  }

  private fun allUpdatableProjects(): Set<XdProject> {
    return security.getProjects(loggedInUser, Permission.UPDATE_PROJECT, true).toSet()
  }

  companion object {
    /**
     * Receives the processor as subject and ignores the second argument.
     */
    val securityFilter: (ChangesProcessor, Any?) -> Boolean = { subject, _ ->
      subject.project?.canUpdate() ?: false
    }

    /**
     * Keeps only processors that are both in the query and linked to the project, wrapping each
     * lazily. A processor no registered ChangesProcessorAware matches makes wrap throw while the
     * sequence is consumed.
     */
    fun filterByProject(processors: XdQuery<out XdVcsChangeProcessor>, project: XdProject): Sequence<ChangesProcessor> {
      return project.vcsChangesProcessors.intersect(processors).asSequence().map { changesProcessorAwareCollection.wrap(it) }
    }
  }
}
