/*
 * Applies one incoming build to issues according to the branch action its adapter carries. apply
 * runs up to three steps in order: register the build in the action's builds bundle, update issues
 * matching the action's query, and update the related issues the build lists, passing the build
 * entity forward so later steps reuse it. Each issue gets the build in the action's build field
 * and, outside taxidermy mode, the action's command, under the integration user as temporary
 * principal. Subclasses supply that user, the logging service and per-stage hooks.
 */
package jetbrains.youtrack.integration.service.builds

import jetbrains.charisma.customfields.complex.build.multiBuildFieldType
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.parser.requestBuilderFactory
import jetbrains.charisma.persistent.Constraints
import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.build.CommonBuildDTO
import jetbrains.youtrack.integration.build.replaceBuildWithDate
import jetbrains.youtrack.integration.build.replacePreviousDate
import jetbrains.youtrack.integration.event.buildServerChangeEventMarker
import jetbrains.youtrack.integration.event.buildServerTaxidermyEventMarker
import jetbrains.youtrack.integration.notifications.vcsNotificationSender
import jetbrains.youtrack.integration.persistence.VcsService
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.leader
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.toList
import mu.KLogging

abstract class BuildsIntegrationService<DTO : CommonBuildDTO, ADAPTER : BuildProcessingAdapter> {

    companion object : KLogging()

    abstract val vcsService: VcsService

    /**
     * Default never reports a match, so a multi-build field gets the new build appended even if an
     * equal one is already present.
     */
    open fun hasMatchesBuild(build: XdBuild, existedBuilds: List<XdBuild>): Boolean = false

    abstract fun getIntegrationUser(): XdUser

    abstract fun postProcessNewBuild(build: XdBuild, adapter: ADAPTER, dto: DTO)

    abstract fun startProcessingIssues(adapter: ADAPTER, dto: DTO, query: String)

    abstract fun startProcessingRelatedIssues(adapter: ADAPTER, dto: DTO)

    protected fun apply(build: DTO, adapter: ADAPTER) {
        var youTrackBuild: XdBuild? = null
        if (adapter.action.addEachBuild) {
            youTrackBuild = findOrCreateBuild(build, adapter)
        }
        if (adapter.action.processMatchingIssues) {
            youTrackBuild = processIssues(adapter, build, youTrackBuild)
        }
        if (adapter.action.processRelatedIssues) {
            processRelatedIssues(adapter, build, youTrackBuild)
        }
    }

    /**
     * Returns null without a build field. Otherwise the element named by the DTO number is found
     * or created, and on every call, existing or not, it gets the DTO start as assembly date and
     * goes through postProcessNewBuild.
     */
    private fun findOrCreateBuild(buildDto: DTO, adapter: ADAPTER): XdBuild? {
        val buildField = adapter.action.buildField
        if (buildField == null) return null;
        val bundle = (buildField.bundle as XdBuildsBundle)
        val build = bundle.findOrCreateElement(Constraints.unforbidPath(buildDto.number))
        build.assembleDate = buildDto.start
        postProcessNewBuild(build, adapter, buildDto)
        return build
    }

    /**
     * The build is created here only if the query matched issues; otherwise the incoming build,
     * possibly null, is returned unchanged.
     */
    private fun processIssues(adapter: ADAPTER, dto: DTO, youTrackBuild: XdBuild?): XdBuild? {
        var build = youTrackBuild
        val query = transformQuery(adapter.lastBuildDate, dto, adapter)
        val processor = adapter.buildProcessor
        // The hook runs before the blank-query check, so it fires even when no search happens.
        startProcessingIssues(adapter, dto, query)
        if (query.trim().isEmpty()) {
            return build
        }
        // the query is evaluated on behalf of the integration user
        val user = getIntegrationUser().entity
        val manager = principalManager
        // secure() limits results to what the integration user may see; the finally block clears
        // the principal even if the search fails.
        val issues = try {
            manager.setTemporaryServerPrincipal(user)
            requestBuilderFactory.newRequestBuilder(query, processor.project.entity).secure().issues()
                    .asQuery(XdIssue).toList()
        } finally {
            manager.unsetTemporaryServerPrincipal()
        }
        if (issues.isNotEmpty()) {
            vcsService.logInfo(processor, "Processing issues matching query '$query': " +
                    issues.joinToString(" ") { it.idReadable })
            if (build == null) {
                build = findOrCreateBuild(dto, adapter)
            }
            issues.forEach {
                // Flushing first means a revert after a failure on this issue does not undo the
                // build created above or the changes to earlier issues.
                flush()
                processIssue(adapter, it, build, dto)
            }
        }
        return build
    }

    /**
     * A null action query becomes empty; build placeholders come from the DTO and previous-date
     * placeholders from the adapter's last build date, which may be null.
     */
    private fun transformQuery(prevBuildDate: Long?, buildDto: DTO, entity: ADAPTER): String {
        val query = entity.action.query ?: ""
        return query.replaceBuildWithDate(buildDto).replacePreviousDate(prevBuildDate)
    }

    private fun processRelatedIssues(adapter: ADAPTER, buildDTO: DTO, youTrackBuild: XdBuild?) {
        val buildProcessor = adapter.buildProcessor
        startProcessingRelatedIssues(adapter, buildDTO)
        val relatedIssues = buildDTO.relatedIssues
        if (relatedIssues == null || relatedIssues.isEmpty()) {
            return
        }
        val build = youTrackBuild ?: findOrCreateBuild(buildDTO, adapter)
        vcsService.logInfo(buildProcessor, "Processing related issues :" + relatedIssues.joinToString(" "))
        relatedIssues.forEach {
            val issue = XdIssue.findById(it)
            // Unknown ids, other projects' issues and unresolved issues are skipped: of ids [A-1,
            // B-2] with only A-1 in this project and resolved, A-1 alone is processed.
            if (issue != null && issue.project == buildProcessor.project) {
                flush()
                if (issue.isResolved) {
                    processIssue(adapter, issue, build, buildDTO)
                }
            }
        }
    }

    /**
     * No build, no change. A multi-build field holding [b1] becomes [b1, b2] unless
     * hasMatchesBuild finds b2 there; a single-value field is set only when empty, so an existing
     * value wins.
     */
    private fun addOrReplaceBuild(field: XdBundleProjectCustomField, issue: XdIssue, build: XdBuild?) {
        if (build == null) {
            return
        }
        val prototype = field.prototype
        if (prototype.type == multiBuildFieldType) {
            val builds = prototype.getValues(issue).map { it as XdBuild }
            if (hasMatchesBuild(build, builds)) {
                return
            }
            prototype.setValues(issue, builds + build)
        } else if (prototype.getValue(issue) == null) {
            prototype.setValue(issue, build)

        }
    }

    private fun processIssue(adapter: ADAPTER, issue: XdIssue, build: XdBuild?, dto: CommonBuildDTO) {
        val buildProcessor = adapter.buildProcessor
        val buildTaxidermy = adapter.hasBuildTaxidermy()
        // Taxidermy mode uses its own event marker and only fills the build field, skipping the
        // command.
        val marker = if (buildTaxidermy) buildServerTaxidermyEventMarker else buildServerChangeEventMarker
        // changes are applied on behalf of the integration user
        val user = getIntegrationUser().entity
        val manager = principalManager
        try {
            manager.setTemporaryServerPrincipal(user)
            try {
                marker.add()
                adapter.action.buildField?.run { addOrReplaceBuild(this, issue, build) }
                if (buildTaxidermy) {
                    vcsService.logInfo(buildProcessor,
                            "Skipping mapping command application because running in taxidermy mode"
                    )
                } else {
                    val cmd = adapter.action.command?.trim() ?: ""
                    val buildNumber = dto.number ?: null
                    // The command runs only when it is non-blank and the DTO has a build number.
                    if (cmd.isNotEmpty() && buildNumber != null) {
                        val command =
                                cmd.replaceBuildWithDate(dto).replacePreviousDate(adapter.lastBuildDate)
                        val commandList = commandService.parse(command, issue.entity)
                        commandList.execute(false)
                        // Command errors don't throw: the project leader is notified, and the
                        // changes are still flushed.
                        if (commandList.hasErrors()) {
                            vcsNotificationSender.notify("buildServerBadMappingCommand",
                                    issue.project.leader, issue, commandList, adapter.toNotificationDTO())
                        }
                    }
                }
                flush()
            } catch (e: Exception) {
                revert()
                logger.warn("Integration can't apply changes to issue ${issue.idReadable}", e)
                vcsNotificationSender.notifyOfFail("buildServerProcessIssues",
                        issue.project.leader, issue, e, adapter.toNotificationDTO())
            } finally {
                marker.remove()
            }
        } finally {
            manager.unsetTemporaryServerPrincipal()
        }
    }
}
