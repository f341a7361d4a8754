/*
 * Applies one CI build result to the tracker. It drops builds whose status the action's processing
 * option rejects, then, depending on the action's flags, records the build number as a build or
 * version bundle element, updates the issues matched by the action's query, and updates the
 * related issues the build names. The found or created element is passed from step to step, so a
 * later step creates it only if an earlier one did not. Each issue update runs under a temporary
 * server principal for the integration user and inside an event marker; failures are reverted and
 * reported to the project leader.
 */
package jetbrains.youtrack.integration.service.ci

import jetbrains.charisma.customfields.complex.build.buildTreeKey
import jetbrains.charisma.customfields.complex.build.multiBuildFieldType
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.complex.common.parser.BundleCustomFieldValue
import jetbrains.charisma.customfields.complex.version.multiVersionFieldType
import jetbrains.charisma.customfields.complex.version.versionTreeKey
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.parser.filter.BaseFieldValue
import jetbrains.charisma.parser.requestBuilderFactory
import jetbrains.charisma.persistent.issueSearchParser
import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.api.notifications.commandListNotificationProperty
import jetbrains.youtrack.api.notifications.recipientNotificationProperty
import jetbrains.youtrack.api.service.issueByIdProvider
import jetbrains.youtrack.context.contextFactory
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.revert
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.integration.event.buildServerChangeEventMarker
import jetbrains.youtrack.integration.event.buildServerTaxidermyEventMarker
import jetbrains.youtrack.integration.notifications.buildServerBadMappingCommand
import jetbrains.youtrack.integration.notifications.buildServerProcessIssuesFailure
import jetbrains.youtrack.integration.notifications.integrationConfigurationNotificationProperty
import jetbrains.youtrack.integration.notifications.mappingNotificationProperty
import jetbrains.youtrack.integration.notifications.vcsNotificationSender
import jetbrains.youtrack.integration.service.VcsCommonService
import jetbrains.youtrack.parser.api.PrefixIterableKey
import kotlinx.dnq.query.toList
import mu.KLogging

/**
 * DTO carries the incoming build (number, status, start, related issue ids); ADAPTER carries the
 * configured action, the build processor that supplies the project and logging, and the last build
 * date.
 */
abstract class BuildsIntegrationService<DTO : CommonBuildDTO, ADAPTER : BuildProcessingAdapter> {
    abstract val vcsCommonService: VcsCommonService
    /**
     * Every search, field update and command in this class runs as this user, set as the temporary
     * server principal.
     */
    abstract val integrationUser: XdUser

    /**
     * Called only for build bundle elements, after assembleDate is set and before the flush;
     * version bundle elements never reach it.
     */
    abstract fun postProcessBuild(
        build: XdBuild,
        adapter: ADAPTER,
        dto: DTO
    )

    /**
     * Runs before the query is checked for blankness, so it is called even when no issues will be
     * searched.
     */
    abstract fun startProcessingIssues(adapter: ADAPTER, dto: DTO, query: String)
    abstract fun startProcessingRelatedIssues(adapter: ADAPTER, dto: DTO)


    /**
     * Consulted only for multi-build fields; returning true leaves the issue's build list
     * unchanged.
     */
    open fun hasMatchesBuild(build: XdField, existedBuilds: List<XdField>) = false

    /**
     * Step order matters: with addEachBuild off, processMatchingIssues creates the element only
     * when some issue matched, and that result (possibly null) is handed to processRelatedIssues,
     * which creates it itself if still needed.
     */
    protected fun apply(build: DTO, adapter: ADAPTER) {
        var youTrackBuild: XdField? = null
        val buildProcessingOption = adapter.action.buildProcessingOption
        if (!buildProcessingOption.accept(build.status)) {
            adapter.buildProcessor.logInfo("${build.number} status ${build.status} not matched with processing options ${buildProcessingOption.name}")
            return
        }
        if (adapter.action.addEachBuild) {
            youTrackBuild = findOrCreateBuild(build, adapter)
        }
        if (adapter.action.processMatchingIssues) {
            youTrackBuild = processMatchingIssues(adapter, build, youTrackBuild)
        }
        if (adapter.action.processRelatedIssues) {
            processRelatedIssues(adapter, build, youTrackBuild)
        }
    }

    /**
     * Returns null when the action has no build field; a null build number throws at the non-null
     * assertion, and any bundle other than builds or versions throws IllegalStateException.
     */
    private fun findOrCreateBuild(buildDto: DTO, adapter: ADAPTER): XdField? {
        val buildField = adapter.action.buildField ?: return null
        return when (val bundle = buildField.bundle) {
            is XdBuildsBundle -> {
                val build = bundle.findOrCreateElement(buildDto.number!!)
                // Read before the flush so the prefix-tree wait below runs only for elements this
                // call created.
                val isNew = build.isNew

                build.assembleDate = buildDto.start
                postProcessBuild(build, adapter, buildDto)
                // The element is flushed before the wait because the wait polls the prefix trees
                // for it.
                flush()

                if (isNew) {
                    waitInstallationInPrefixTree(build, buildTreeKey, adapter)
                }
                build
            }
            is XdProjectVersionsBundle -> {
                val version = bundle.findOrCreateElement(buildDto.number!!)
                val isNew = version.isNew
                flush()
                if (isNew) {
                    waitInstallationInPrefixTree(version, versionTreeKey, adapter)
                }
                version
            }
            else -> throw IllegalStateException("Unsupported $bundle type. Expected version or build but found: $buildField")
        }
    }

    /**
     * Polls for the keyword at most six times, sleeping 100 ms before each retry, and gives up
     * after five retries. If it appears on the third retry, count is 3 and 300 ms were spent
     * sleeping. A miss is only logged; processing continues.
     */
    private fun waitInstallationInPrefixTree(
        build: XdField,
        treeKey: PrefixIterableKey<out BaseFieldValue<out XdField>>,
        adapter: ADAPTER
    ) {
        var count = 0
        var installedBuild = BundleCustomFieldValue.findKeyWord(prefixTrees, build, treeKey)
        while (installedBuild == null && count < 5) {
            Thread.sleep(100)
            count++
            installedBuild = BundleCustomFieldValue.findKeyWord(prefixTrees, build, treeKey)
        }
        if (installedBuild == null) {
            // count is always 5 when this branch runs, so the message reports 500ms.
            adapter.buildProcessor.logError("Build ${build.name} not found in prefix trees after ${count * 100}ms commands may not work correct")
        }
    }

    /**
     * Returns the element it was given unless it had to create one for matched issues. A blank
     * query returns at once, after the start hook and the log line.
     */
    private fun processMatchingIssues(adapter: ADAPTER, dto: DTO, youTrackBuild: XdField?): XdField? {
        var build = youTrackBuild
        val query = transformQuery(adapter.action.query, adapter.lastBuildDate, dto)
        val processor = adapter.buildProcessor

        startProcessingIssues(adapter, dto, query)

        adapter.buildProcessor.logInfo("${dto.number} -> processing issues matching query: '$query'")
        if (query.trim().isEmpty()) {
            return build
        }

        val user = integrationUser
        var issues: List<XdIssue>
        try {
            // The principal is unset in the finally block, so a failing search does not leave the
            // integration user set.
            principalManager.setTemporaryServerPrincipal(user)
            issues = requestBuilderFactory.newRequestBuilder(
                query,
                processor.project,
                integrationUser
            ).secure().issues().toList()
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
        if (issues.isNotEmpty()) {
            processor.logInfo("${dto.number} -> processing issues matching query '$query': " + issues.joinToString(" ", transform = BuildsIntegrationServiceIssueIdReadable))

            // Created lazily, only when at least one issue matches, so an empty result adds no
            // bundle element.
            if (build == null) {
                build = findOrCreateBuild(dto, adapter)
            }

            for (issue in issues) {
                // Flushing before each issue means the revert in processIssue's failure path
                // covers only that issue's pending changes.
                flush()
                processIssue(adapter, issue, build, dto)
            }
        }
        return build
    }

    /**
     * A null query becomes empty. The build-based replacement runs first, then the previous-date
     * replacement using lastBuildDate, which may be null.
     */
    private fun transformQuery(query: String?, prevBuildDate: Long?, buildDto: DTO): String {
        return (query ?: "")
            .replaceBuildWithDate(buildDto)
            .replacePreviousDate(prevBuildDate)
    }


    /**
     * A null or empty related-issue list ends processing right after the start hook. Otherwise the
     * element is found or created before the filter is parsed, so it exists even when the filter
     * has syntax errors.
     */
    private fun processRelatedIssues(adapter: ADAPTER, dto: DTO, youTrackBuild: XdField?) {
        val buildProcessor = adapter.buildProcessor
        startProcessingRelatedIssues(adapter, dto)
        val relatedIssues = dto.relatedIssues ?: return
        if (relatedIssues.isEmpty()) return
        var build = youTrackBuild
        if (build == null) {
            build = findOrCreateBuild(dto, adapter)
        }
        buildProcessor.logInfo("${dto.number} -> processing related issues: " + relatedIssues.joinToString(" "))

        val relatedIssueQuery: String = transformQuery(
            adapter.action.relatedIssuesQueryFilter,
            adapter.lastBuildDate,
            dto
        )

        val user = integrationUser
        try {
            principalManager.setTemporaryServerPrincipal(
                user
            )
            // Parsed once, then each related issue is matched in memory with matchesDocument
            // instead of running a search per id.
            val parseResult = issueSearchParser.parse(
                listOf(buildProcessor.project),
                relatedIssueQuery,
                contextFactory.createSearchContext(integrationUser)
            )
            buildProcessor.logInfo("Related issues query: $relatedIssueQuery")
            val errors = parseResult.syntaxErrors
            // Syntax errors abort all related issues for this build; the principal is still unset
            // by the finally block.
            if (errors.isNotEmpty()) {
                buildProcessor.logError("Related issues filter query has errors: " + errors?.joinToString(", ", transform = BuildsIntegrationServiceParseErrorMessage))
                return
            }

            for (issueId in relatedIssues) {
                // Unknown ids and issues from other projects are skipped without a log entry.
                when (val issue = issueByIdProvider.getIssueById(issueId)) {
                    null -> {
                    }
                    else -> if (issue.project == buildProcessor.project) {
                        flush()
                        if (parseResult.matchesDocument(issue)) {
                            buildProcessor.logInfo("${dto.number} -> related issue: ${issue.idReadable} matched query '$relatedIssueQuery'")
                            processIssue(adapter, issue, build, dto)
                        } else {
                            buildProcessor.logInfo("${dto.number} -> related issue: ${issue.idReadable} not matched query '$relatedIssueQuery'")
                        }
                    }
                }
            }
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
    }

    /**
     * No-op for a null element. Multi-build fields append unless hasMatchesBuild objects;
     * multi-version fields always append. Any other field is set only when empty, so an existing
     * single value is kept.
     */
    private fun addOrReplaceBuild(field: XdBundleProjectCustomField, issue: XdIssue, build: XdField?) {
        if (build == null) return
        val prototype = field.prototype
        if (prototype.type === multiBuildFieldType) {
            val builds = prototype.getValues(issue).map { it as XdBuild }
            if (hasMatchesBuild(build, builds)) {
                return
            }
            prototype.setValues(issue, builds.plus(build))
        } else if (prototype.type === multiVersionFieldType) {
            val versions = prototype.getValues(issue).map { it as XdProjectVersion }
            prototype.setValues(issue, versions.plus(build))
        } else {
            prototype.getValue(issue) ?: prototype.setValue(issue, build)
        }

    }

    /**
     * Last substitution applied to the mapping command, after the date placeholders; the default
     * leaves the text unchanged.
     */
    open fun String.applyBuildParams(dto: DTO): String {
        return this
    }

    /**
     * Sets the field value and then runs the mapping command for one issue. Taxidermy mode uses a
     * different event marker and skips the command but still sets the field.
     */
    private fun processIssue(
        adapter: ADAPTER,
        issue: XdIssue,
        build: XdField?,
        dto: DTO
    ) {
        val buildProcessor = adapter.buildProcessor
        val buildTaxidermy = adapter.hasBuildTaxidermy()

        val marker = if (buildTaxidermy) buildServerTaxidermyEventMarker
        else buildServerChangeEventMarker

        val user = integrationUser
        try {
            principalManager.setTemporaryServerPrincipal(
                user
            )
            try {
                marker.add()
                val buildField = adapter.action.buildField
                if (buildField != null) {
                    addOrReplaceBuild(buildField, issue, build)
                }

                if (buildTaxidermy) {
                    buildProcessor.logInfo("Skipping mapping command application because running in taxidermy mode")
                } else {
                    val cmd = adapter.action.command?.trim() ?: ""
                    val buildNumber = dto.number
                    // The command runs only when it is non-blank after trimming and the build
                    // number is known.
                    if (cmd.isNotEmpty() && buildNumber != null) {
                        val command: String =
                            cmd.replaceBuildWithDate(dto).replacePreviousDate(adapter.lastBuildDate).applyBuildParams(
                                dto
                            )

                        val commandList = commandService.parse(command, issue)

                        commandList.execute(false)

                        // Command errors do not throw, so the flush below still runs; the project
                        // leader gets the command list, the adapter's notification DTO and the
                        // processor entity.
                        if (commandList.hasErrors()) {
                            val recipient = issue.project.leader
                            vcsNotificationSender.notify(
                                buildServerBadMappingCommand,
                                recipient,
                                issue
                            ) {
                                it.set(recipientNotificationProperty, recipient.entity)
                                it.set(commandListNotificationProperty, commandList)
                                it.set(mappingNotificationProperty, adapter.toNotificationDTO())
                                it.set(integrationConfigurationNotificationProperty, buildProcessor.entity)
                            }
                        }
                    }
                }

                // Each issue's changes are flushed separately, so one failing issue does not undo
                // the others.
                flush()
            } catch (e: Exception) {
                // Discards this issue's unflushed changes before logging and notifying the project
                // leader; the exception is not rethrown, so remaining issues are still processed.
                revert()
                logger.warn("Integration can't apply changes to issue " + issue.idReadable, e)
                val recipient = issue.project.leader
                vcsNotificationSender.notify(
                    buildServerProcessIssuesFailure,
                    recipient,
                    issue,
                    BuildsIntegrationServiceFailureNotificationData(recipient, e, adapter, buildProcessor)
                )
            } finally {
                // Removed in its own finally, inside the principal block, so the marker is gone
                // before the principal is unset, whether or not the update failed.
                marker.remove()
            }
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
    }

    /**
     * Supplies the logger used when an issue update fails.
     */
    companion object : KLogging()
}
