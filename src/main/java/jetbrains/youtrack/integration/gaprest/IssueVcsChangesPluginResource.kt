/*
 * Serves an issue's VCS changes as its "vcsChanges" sub-resource through an anonymous sequence
 * resource bound to that issue. Listing wraps each stored change, creation looks the change up by
 * version and adds it through the VCS service of its first processor's server, and updates switch
 * on the requested state to detach, re-attach or manually attach. Deletion is limited to manually
 * attached changes, and update access needs the right to update the issue's private fields.
 */
package jetbrains.youtrack.integration.gaprest

import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugin.PluginResource
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.gap.resource.pojo.FieldException
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcsChanges
import jetbrains.youtrack.integration.service.findChange
import jetbrains.youtrack.integration.service.prepareToAttach
import jetbrains.youtrack.integration.vcs.serviceFactory
import kotlinx.dnq.query.addAll
import kotlinx.dnq.toXd

class IssueVcsChangesPluginResource : PluginResource<Issue> {

    override val path: String = "vcsChanges"

    override fun invoke(item: Issue): Any {
        return object : RootEntitySequenceResource<VcsChange> {
            override val baseType = VcsChange::class

            /**
             * entity.state is the state the client asks for, while the stored change is reached
             * through entity.entity.
             */
            override fun doApply(entity: VcsChange): VcsChange {
                // states: 0 - attached, 1 - manually attached, 2 - detached
                when (entity.state.toInt()) {
                    // Detaching only rewrites the stored state to 2 and returns the reloaded
                    // change; nothing is deleted.
                    2 -> {
                        (entity.entity as Entity).toXd<XdVcsChange>().also {
                            it.state = 2
                        }
                        return (entity as DatabaseEntity).find()
                    }
                    0 -> {
                        val detached = (entity.entity as Entity).toXd<XdVcsChange>()
                        // Re-attaching works only from the detached state: a stored state of 0 or
                        // 1 ends in the BadRequestException.
                        if (detached.state.toInt() == 2) {
                            detached.also {
                                it.state = 0
                            }
                            return (entity as DatabaseEntity).find()
                        } else throw BadRequestException(localizer.localizedMsg("IssueVcsChangesResource.This_change_has_never_been_autoattached_to_the_issue"))
                    }
                    1 -> {
                        // A version this issue already has is rejected before any other issue is
                        // touched.
                        checkAlreadyExists(entity)
                        // try searching change in other issues if it's attached there already
                        ((entity.issue as DatabaseEntity?)
                                ?.find<Issue>()
                                ?.xdEntity)?.let { anotherIssue ->
                            val issue = item.xdEntity
                            // If the request names a different issue holding this change, the
                            // change moves: it is detached there and a new attached change is
                            // created here. With no issue, or the same issue, control falls
                            // through to doCreate.
                            if (anotherIssue != issue) {
                                // detach the change from another issue
                                anotherIssue.vcsChanges.firstOrNull { it.version == entity.version }?.let {
                                    // Only the first change in the other issue with an equal
                                    // version is detached; if there is none, the
                                    // BadRequestException below is thrown.
                                    it.state = 2

                                    // attach to current issue
                                    // issue needs to be prepared for this manipulation
                                    val service = serviceFactory.find(it.processor.server)
                                    // The DTO is built from the other issue's change, and its
                                    // first processor is the one passed to addChange.
                                    val dto = service.toDto(it)
                                    prepareToAttach(dto, issue)
                                    val newChange = service.addChange(dto.processors.first() as XdVcsChangeProcessor, dto, issue, true)
                                    // The old change's processors are added to the new one, so it
                                    // stays linked to each of them.
                                    newChange.processors.addAll(it.processors)
                                    return XodusDatabase.wrap(VcsChange::class.java, newChange.entity)
                                } ?: throw BadRequestException(localizer.localizedMsg("IssueVcsChangesResource.Issue_{0}_does_not_have_change_{1}_attached",
                                        anotherIssue.idReadable, entity.version))
                            }
                        }
                        return doCreate(entity)
                    }
                    else -> throw FieldException("state", VcsChange::class.java, "incorrect-value")
                }
            }

            override fun doCreate(entity: VcsChange): VcsChange {
                checkAlreadyExists(entity)
                // findChange searches by the requested version for this issue; a null result
                // becomes a NotFoundException.
                val dto = findChange(item.xdEntity, entity.version)
                if (dto != null) {
                    val service = serviceFactory.find((dto.processors.first() as XdVcsChangeProcessor).server)
                    val newChange = service.addChange(dto.processors.first() as XdVcsChangeProcessor, dto, item.xdEntity, true)
                    return XodusDatabase.wrap(VcsChange::class.java, newChange.entity)
                } else throw NotFoundException(localizer.localizedMsg("IssueVcsChangesResource.Could_not_find_change_with_version_{0}", entity.version))
            }

            private fun checkAlreadyExists(entity: VcsChange) {
                // A null version skips the duplicate check.
                entity.version?.let { version ->
                    // versions of at least 7 characters are matched as hash prefixes
                    item.xdEntity.vcsChanges.firstOrNull {
                        // For example, "a1b2c3d" matches a stored "a1b2c3d4e5", while the
                        // 6-character "a1b2c3" must equal a stored version exactly.
                        if (version.length >= 7) it.version?.startsWith(version) ?: false
                        else it.version == entity.version
                    }?.let {
                        throw BadRequestException(localizer.localizedMsg("IssueVcsChangesResource.Issue_is_already_associated_with_the_change"))
                    }
                }
            }

            override fun doDelete(entity: VcsChange) {
                entity.delete()
            }

            override fun assertDeleteAccess(entity: VcsChange?) {
                entity
                        ?: throw NotFoundException("No entity provided")
                // Changes in state 0 or 2 are rejected, so only manually attached ones can be
                // deleted here.
                if (entity.state.toInt() != 1) {
                    throw BadRequestException(localizer.localizedMsg("IssueVcsChangesResource.Can_only_remove_a_manually_attached_change"))
                }
            }

            override fun assertUpdateAccess() {
                // The project's short name goes into the error message; a null project gives null
                // there.
                if (!item.canUpdatePrivate()) {
                    throw ForbiddenException(localizer.localizedMsg("IssueVcsChangesResource.You_don_t_have_permission_to_update_issue_private_fields_in_project_{0}",
                            item.project?.shortName))
                }
            }

            override fun getAll(): Sequence<VcsChange> {
                // No state filter is applied, so detached changes are listed too.
                return item.xdEntity.vcsChanges.map { XodusDatabase.wrap(VcsChange::class.java, it.entity) }.asSequence()
            }

            override fun getElementResource(element: VcsChange): Any {
                return RootSequenceElementResource(element, this)
            }
        }
    }
}
