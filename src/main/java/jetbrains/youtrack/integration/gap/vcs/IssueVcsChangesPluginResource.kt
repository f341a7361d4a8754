/*
 * Exposes an issue's VCS changes as a REST sub-resource under the path "vcsChanges", with invoke
 * building an anonymous sequence resource bound to the given issue. Updates branch on the
 * requested state: detach a change, restore a detached change to DEFAULT, or manually attach one,
 * which may move it from another issue. Manual attachment and creation both reject duplicates
 * through checkAlreadyExists, then persist through vcsChangesService.updateOrCreateChange. State
 * changes on an existing change run its workflow through triggerWorkflow. assertDeleteAccess
 * rejects changes that are not manually attached, and assertUpdateAccess requires the right to
 * update the issue's private fields.
 */
package jetbrains.youtrack.integration.gap.vcs

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.plugin.PluginResource
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.gap.resource.pojo.FieldException
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.security.IssueFieldAccess
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.persistence.vcs.findChangeByVersion
import jetbrains.youtrack.integration.persistence.vcs.vcsChanges
import jetbrains.youtrack.integration.service.vcs.vcsChangesService
import jetbrains.youtrack.integration.service.serviceRegistry
import jetbrains.youtrack.integration.workflow.findChange
import jetbrains.youtrack.integration.workflow.prepareToAttach
import jetbrains.youtrack.persistent.security.issueSecurity
import kotlinx.dnq.toXd
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asSequence
import kotlin.reflect.KClass
import org.springframework.stereotype.Service
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException

@Service
class IssueVcsChangesPluginResource : PluginResource<Issue> {
    override val path = "vcsChanges"

    override fun invoke(item: Issue): Any {
        return object : RootEntitySequenceResource<VcsChange> {
            override val baseType: KClass<out VcsChange> = VcsChange::class

            /**
             * The incoming entity carries the requested state; any state other than the three
             * handled here ends in a FieldException on "state".
             */
            override fun doApply(entity: VcsChange): VcsChange {
                // Detaching writes DETACHED onto the stored change whatever its current state,
                // runs its workflow, then looks the stored change up again to return it.
                if (entity.state == XdVcsChange.DETACHED) {
                    entity.entity.toXd<XdVcsChange>().apply {
                        state = XdVcsChange.DETACHED
                        vcsChangesService.triggerWorkflow(this)
                    }
                    return entity.find<VcsChange>()!!
                }
                if (entity.state == XdVcsChange.DEFAULT) {
                    val xd = entity.entity.toXd<XdVcsChange>()
                    // DEFAULT is accepted only when the stored change is currently DETACHED; from
                    // any other stored state the request fails as a bad request.
                    if (xd.state == XdVcsChange.DETACHED) {
                        xd.apply {
                            state = XdVcsChange.DEFAULT
                            vcsChangesService.triggerWorkflow(this)
                        }
                        return entity.find<VcsChange>()!!
                    }
                    throw BadRequestException(localizer.localizedMsg("IssueVcsChangesResource.This_change_has_never_been_autoattached_to_the_issue"))
                }
                if (entity.state == XdVcsChange.MANUALLY_ATTACHED) {
                    checkAlreadyExists(entity)

                    // If the request names a different issue, the change is moved: its copy on
                    // that issue is detached, mapped to a DTO by its processor's service and
                    // attached here; if that issue has no change with this version, the request
                    // fails.
                    val anotherXdIssue = entity.issue?.find<Issue>()?.xdEntity
                    val xdIssue = item.xdEntity
                    if (anotherXdIssue != null && anotherXdIssue != xdIssue) {
                        val existing = anotherXdIssue.findChangeByVersion(entity.version)
                                ?: throw BadRequestException(localizer.localizedMsg("IssueVcsChangesResource.Issue_{0}_does_not_have_change_{1}_attached", anotherXdIssue.idReadable, entity.version))

                        existing.state = XdVcsChange.DETACHED
                        vcsChangesService.triggerWorkflow(existing)

                        val dto = serviceRegistry.serviceOf(existing.processor).mapChange(existing)
                        prepareToAttach(dto, xdIssue)
                        // The new change is created through the DTO's first processor, then it is
                        // given every processor of the detached change.
                        val newChange = vcsChangesService.updateOrCreateChange(dto.processors.first(), dto, xdIssue)
                        newChange.processors.addAll(existing.processors)
                        return XodusDatabase.wrap(VcsChange::class.java, newChange.entity)
                    } else {
                        // With no other issue named, or with this same issue named, manual
                        // attachment is the same as creation.
                        return doCreate(entity)
                    }
                }
                throw FieldException("state", VcsChange::class.java, "incorrect-value")
            }

            override fun doCreate(entity: VcsChange): VcsChange {
                checkAlreadyExists(entity)
                // findChange resolves the version against this issue; a null result becomes a 404
                // with the version in the message.
                return (item.xdEntity.findChange(entity.version, entity) ?: throw NotFoundException(localizer.localizedMsg("IssueVcsChangesResource.Could_not_find_change_with_version_{0}", entity.version))).let { changeDto ->
                    XodusDatabase.wrap(VcsChange::class.java, vcsChangesService.updateOrCreateChange(changeDto.processors.first(), changeDto, item.xdEntity).entity)
                }
            }

            private fun checkAlreadyExists(entity: VcsChange) {
                // A null version skips the check entirely; for example "abc1234" (7 characters)
                // clashes with a stored "abc1234ef…", while "abc12" clashes only with exactly
                // "abc12".
                entity.version?.let { version ->
                    // Versions of 7 or more characters are matched as hash prefixes
                    item.xdEntity.vcsChanges.asSequence().firstOrNull { change ->
                        if (version.length >= 7) {
                            change.version?.startsWith(version) ?: false
                        } else {
                            change.version == entity.version
                        }
                    }?.let {
                        throw BadRequestException(localizer.localizedMsg("IssueVcsChangesResource.Issue_is_already_associated_with_the_change"))
                    }
                }
            }

            override fun doDelete(entity: VcsChange) {
                // The change record is deleted permanently, not marked DETACHED.
                entity.xdEntity.deletePermanently()
            }

            override fun assertDeleteAccess(entity: VcsChange?) {
                (entity ?: throw NotFoundException("No entity provided"))
                        .apply {
                            if (state != XdVcsChange.MANUALLY_ATTACHED) {
                                throw BadRequestException(localizer.localizedMsg("IssueVcsChangesResource.Can_only_remove_a_manually_attached_change"))
                            }
                        }
            }

            override fun assertUpdateAccess() {
                if (!issueSecurity.canUpdateFields(item.xdEntity, IssueFieldAccess.PRIVATE)) {
                    throw ForbiddenException(localizer.localizedMsg("IssueVcsChangesResource.You_don_t_have_permission_to_update_issue_private_fields_in_project_{0}", item.project?.shortName))
                }
            }

            override fun getAll(): Sequence<VcsChange> {
                return item.xdEntity.vcsChanges.asSequence().map { XodusDatabase.wrap(VcsChange::class.java, it.entity) }
            }

            override fun getElementResource(element: VcsChange): Any {
                return RootSequenceElementResource(element, this)
            }
        }
    }

}
