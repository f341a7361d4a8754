/*
 * Exposes a VCS change processor as a secured REST entity tied to a project, a server, enable and
 * comment flags, and visible groups. `updateFrom` applies the basic fields, checking the project's
 * update access first, then adds this processor to the server's processor collection.
 * `updateProgress` starts asynchronous processing when a client requests it. Read access and the
 * filtered fields depend on the project's permissions.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.security.ChildLinkGroupFactory
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_many
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.requireNotNull
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcsChangesProcessors
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.intersect

abstract class ChangesProcessor : XdDatabaseEntity(), Secured {

    var project: Project? by directed(Project::class)

    var enabled: Boolean by boolean()

    /**
     * Like `addComments`, this field passes through `securityFilter`, so its visibility follows
     * the project's update permission.
     */
    var visibleForGroups: Collection<UserGroup> by directed_many(UserGroup::class).resource(childLinkGroup).filter(securityFilter)

    var addComments: Boolean by boolean().filter(securityFilter)

    abstract val server: VcsServer<*>?

    open val progress: ChangesProcessorProgress
        get() = ChangesProcessorProgress(this)

    override val xdEntity: XdVcsChangeProcessor
        get() = entity.toXd()

    override fun updateFrom(that: Entity<*>) {
        updateBasicFrom(that)
        // Runs only when the incoming entity carries a server, and it casts `that` to
        // `ChangesProcessor`.
        if (that.provides(ChangesProcessor::server)) {
            ((that as ChangesProcessor).server!!.find().changesProcessors as MutableCollection<ChangesProcessor>).add(this)
        }
    }

    protected fun updateBasicFrom(that: Entity<*>) {
        applyLink(that, ChangesProcessor::project)
        // Fails when no project is linked, so the `project!!` on the next line holds.
        this.requireNotNull(ChangesProcessor::project)
        project!!.assertUpdateAccess()
        apply(that, ChangesProcessor::enabled)
        apply(that, ChangesProcessor::addComments)
        // Each submitted group is resolved through `UserGroup.updateNotNull` before replacing the
        // list.
        apply(that, ChangesProcessor::visibleForGroups) { it.visibleForGroups.map { group -> UserGroup.updateNotNull(group) }.toMutableList() }
    }

    protected fun updateProgress(that: Entity<*>) {
        // Processing starts only when the request explicitly sets `progress.running` to true; all
        // other requests leave progress unchanged.
        if (that is ChangesProcessor && that.provides(ChangesProcessor::progress) && that.progress.provides(ChangesProcessorProgress::running) && that.progress.running) {
            // Rejects the start unless the current progress is idle, then queues only this
            // processor on its server.
            progress.assertIdle()
            server!!.xdEntity.processAsync(listOf(xdEntity))
        }
    }

    // Visible to users who can see the changes or who may update the project
    override fun canAccess(): Boolean {
        // A processor with no project is not denied here; only an explicit false from the project
        // blocks access.
        if ((project?.canAccess() ?: true) == false) {
            return false
        } else {
            if (xdEntity.canSeeChanges(xdLoggedInUser)) return true
            // Without a project this returns true.
            return project?.canUpdate() ?: true
        }
    }

    companion object {
        /**
         * Returns false when there is no project.
         */
        val securityFilter: (ChangesProcessor, Any?) -> Boolean = {
            processor, _ -> processor.project?.canUpdate() ?: false
        }

        fun filterByProject(processors: XdQuery<XdVcsChangeProcessor>, project: Project): Sequence<ChangesProcessor> {
            // The intersection keeps only the given processors that belong to this project.
            return (project.entity.toXd<XdProject>().vcsChangesProcessors intersect processors).asSequence().map {
                find<ChangesProcessor>(it)
            }
        }
    }
}

val childLinkGroup = ChildLinkGroupFactory<ChangesProcessor>()
