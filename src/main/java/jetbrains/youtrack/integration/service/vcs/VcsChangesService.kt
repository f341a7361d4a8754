/*
 * Links incoming VCS changes to issues and, where allowed, runs the commands written in their
 * commit messages. `processChanges` reads changes in batches and sends each one through
 * `processSingleChange`, which finds issue ids and calls `updateOrCreateChange` to reuse or create
 * one stored change per issue. `executeCommands` scans the stored text line by line for issue ids
 * followed by commands and comment lines. It then parses and executes each command as the change's
 * user, under a temporary server principal. Each batch is flushed before workflows are triggered
 * on the stored changes it produced.
 */
package jetbrains.youtrack.integration.service.vcs

import java.util.regex.Pattern

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.RuleEngine
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.api.service.issueByIdProvider
import jetbrains.youtrack.api.statistics.StatisticsProvider
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.api.time.systemTimeService
import jetbrains.youtrack.api.workflow.exceptions.WorkflowException
import jetbrains.youtrack.context.contextFactory
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.ci.BuildProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.persistence.vcs.hasImportedVcsChanges
import jetbrains.youtrack.integration.service.VcsCommonService
import jetbrains.youtrack.integration.service.misc.CommandExecutionInfo
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

import mu.KLogging

import org.springframework.stereotype.Service

/**
 * Manages VCS changes
 */
@Service
class VcsChangesService(vcsCommonService: VcsCommonService, ruleEngine: RuleEngine): AbstractVcsItemsService(vcsCommonService, ruleEngine) {
    /**
     * Reads changes in batches of 25 until an empty batch ends the loop. Any exception escaping a
     * batch stops all remaining changes and is logged on the processor as an error. Changes found
     * through several issues are de-duplicated before workflows run.
     */
    fun processChanges(processor: XdVcsChangeProcessor, changes: Sequence<CommonChangeDTO>) {
        changes.iterator().let {
            try {
                while (true) {
                    val portion = take(it, 25)
                    // This log line is also written for the final, empty batch.
                    processor.logInfo("Processing changes ${portion.joinToString(separator = " ", transform = { change -> change.version.toString() })}")
                    if (portion.isEmpty()) {
                        processor.setProgressMessage(localizer.localizedMsg("ChangesProcessor.No_new_changes_found"))
                        break
                    } else {
                        processor.setProgressMessage(localizer.localizedMsg("TeamcityBuildConfMapping.Link_issues_with_changes_Revisions_from_{0}_to_{1}", portion.first().version, portion.last().version))
                    }
                    // One DTO can yield several stored changes, one per matched issue.
                    val persistentChanges = portion.flatMap {
                        processSingleChange(processor, it)
                    }.distinct()
                    // The batch is flushed before `triggerWorkflows` is called, so workflows see
                    // changes that are already stored.
                    flushWithoutWorkflow()
                    triggerWorkflows(processor, persistentChanges, emptyList())
                }
            }
            catch (e: Exception) {
                processor.logException(e, "Failed to process changes", addStateMessage = true, asError = true)
            }
        }
    }

    /**
     * Returns the stored changes for one DTO. Issue ids come from the comment, or from the branch
     * name only when the comment has none and the processor allows the branch lookup. Ids that
     * resolve to no issue are dropped.
     */
    private fun processSingleChange(processor: XdVcsChangeProcessor, dto: CommonChangeDTO): List<XdVcsChange> {
        val service = processor.service
        val initialComment = dto.comment
        // `matches` needs the whole text, so this fires only when the comment ends in two or more
        // newlines. The comment then drops that trailing run; for example "Fix #A-1\n\n" becomes
        // "Fix #A-1". A null comment is matched as an empty string and stays null.
        val commentM = COMMENT_PATTERN.matcher(initialComment ?: "")
        val comment = if (commentM.matches()) {
            initialComment?.substring(0, commentM.start(1))
        } else {
            initialComment
        }
        processor.logDebug("Process change [${dto.id}] with comment [$initialComment] (changed to [${comment}])")
        statisticsService.logServerEvent(ServiceLocator.getBean("vcsChangeProcessed") as StatisticsProvider)
        var issues = extractIdFromCommit(comment)
        if (issues.isEmpty() && !processor.skipLookupIssuesInBranchName) {
            issues = extractIdFromBranchName(dto.branch)
        }
        // A failure on one issue is logged as a non-error and yields null for that issue only, so
        // the other issues are still linked.
        return issues.mapNotNull { issueByIdProvider.getIssueById(it) }.map {
            try {
                val applyCommand = !ruleEngine.isDisabled() && service.shouldApplyCommand(it, processor)
                val attachChange = service.shouldAttachChange(it, processor)
                val relatedProject = processor.isRelatedFor(it)
                if (attachChange) {
                    if (relatedProject) {
                        processor.logInfo("issue ${it.idReadable} is processed as issue from related project")
                    }
                    updateOrCreateChange(processor, dto, it, applyCommand)
                } else {
                    processor.logInfo("issue ${it.idReadable} belongs to a different project or vcs changes are disabled. Skipping")
                    null
                }
            } catch (e: Exception) {
                vcsCommonService.logException(processor, e, "Exception while processing change [${dto.id}]", addStateMessage = true, asError = false)
                null
            }
        }.also {
            // Runs once per DTO, even when no issue matched, because `map` over an empty list
            // still reaches `also`.
            service.afterChangeProcessing(processor, dto)
        }.filterNotNull()
    }

    /**
     * Reuses a matching stored change when `findExisting` returns one, otherwise creates a new
     * entity from the DTO. On reuse, the processor is added to the change's processors.
     */
    private fun updateOrCreateChange(changesProcessor: XdVcsChangeProcessor, dto: CommonChangeDTO, issue: XdIssue, applyCommand: Boolean): XdVcsChange {
        changesProcessor.logDebug("Attaching change ${dto.id} to issue ${issue.idReadable}")
        val existing = findExisting(changesProcessor, dto, issue)
        if (existing == null) {
            dto.issue = issue
            return dto.createNewEntity(applyCommand).also {
                // When the rule engine is disabled, the new change gets a fetch time (the DTO
                // date, or now if it has none) and its issue is marked as having imported VCS
                // changes.
                if (ruleEngine.isDisabled()) {
                    it.fetched = dto.date ?: systemTimeService.now
                    it.issue.hasImportedVcsChanges = true
                }
            }
        } else {
            // A known positive file count is never overwritten; only a missing or non-positive
            // count is filled in.
            if (existing.files <= 0 && dto.files > 0) {
                existing.files = dto.files
            }
            dto.appendToExistingEntity(existing)
            if (applyCommand) {
                // Commands run on a reused change only if none of its attached processors would
                // apply commands, and only while the change is still in the default state.
                val noAnyProcessorThatCanApplyCmds = !(existing.processors.toList().any { it.service.shouldApplyCommand(issue, it) })
                if (noAnyProcessorThatCanApplyCmds && existing.state == XdVcsChange.DEFAULT) {
                    changesProcessor.logDebug("trying to executing command for change ${dto.id} to issue ${issue.idReadable}")
                    executeCommands(existing, dto.user)
                }
            }
            existing.processors.add(changesProcessor)
        }
        return existing
    }


    /**
     * Public entry point: always allows commands, then triggers the workflow for the single
     * resulting change.
     */
    fun updateOrCreateChange(processor: XdVcsChangeProcessor, dto: CommonChangeDTO, issue: XdIssue): XdVcsChange {
        return updateOrCreateChange(processor, dto, issue, true).also {
            triggerWorkflow(it)
        }
    }

    /**
     * The change goes into exactly one of the two lists: the second when it is detached or
     * removed, otherwise the first.
     */
    fun triggerWorkflow(change: XdVcsChange) {
        triggerWorkflows(change.processor,
            listOfNotNull(if (change.state != XdVcsChange.DETACHED && !change.isRemoved) change else null),
            listOfNotNull(if (change.state == XdVcsChange.DETACHED || change.isRemoved) change else null))
    }

    /**
     * Returns at most `count` elements and consumes exactly that many from the iterator, or fewer
     * if it runs out; an exhausted iterator gives an empty list.
     */
    private fun <T> take(source: Iterator<T>, count: Int): List<T> {
        return ArrayList<T>(count).apply {
            for (i in 0 until count) {
                if (source.hasNext()) {
                    add(source.next())
                } else {
                    break
                }
            }
        }
    }

    /**
     * Candidates are the issue's changes with the same version or the same id. Changes are dropped
     * if any of their processors cannot share with this one.
     */
    private fun findExisting(changesProcessor: XdVcsChangeProcessor, dto: CommonChangeDTO, issue: XdIssue): XdVcsChange? {
        val version = dto.version
        val all = XdVcsChange.query(and(
            XdVcsChange::issue eq issue,
            or(
                XdVcsChange::version eq version,
                XdVcsChange::id eq dto.id
            )
        )).toList()
        val filteredBySharableProcessors = all.filter { existingVcsChange ->
            return@filter existingVcsChange.processors.toList().all { processor -> canShareVcsChangeWith(changesProcessor, processor) }
        }
        // For a null version or one of at most 10 characters, the comment text must also be equal;
        // longer versions match on the first shareable candidate.
        return if (version == null || version.length <= 10) {
            filteredBySharableProcessors.find { it.text == dto.comment }
        } else {
            filteredBySharableProcessors.firstOrNull()
        }
    }

    private fun canShareVcsChangeWith(changesProcessor: XdVcsChangeProcessor, processor: XdVcsChangeProcessor): Boolean {
        // Sharing is refused only when both processors are `BuildProcessor` instances of different
        // concrete classes.
        return (changesProcessor !is BuildProcessor) || (processor !is BuildProcessor) || changesProcessor::class.java == processor::class.java
    }

    /**
     * Parses the stored text line by line. A line naming this change's issue starts a command, and
     * the id-free lines after it become that command's comment. The results are recorded as
     * `CommandExecutionInfo` entries with offsets into the text.
     */
    fun executeCommands(change: XdVcsChange, user: XdUser?) {
        val comment = change.text
        if (comment.isNullOrEmpty()) {
            return
        }
        val matcher = COMMAND_PATTERN.matcher(comment)
        val execInfos = mutableListOf<CommandExecutionInfo>()

        // Set only after a command for this issue is accepted. A line with ids for other issues
        // resets it, so later lines are not taken as comments.
        var waitForComment = false
        val issueCommentParts = ArrayList<String>()
        val commandsWithComments = arrayListOf<CommandWithComment>()

        while (matcher.find()) {
            // Group 1 holds the id list of a command line; group 5 holds a whole line that has no
            // leading id.
            val issueIds = matcher.group(1)
            val commentPart = matcher.group(5)

            if (issueIds != null) {
                waitForComment = false
                // Comment lines gathered so far belong to the previous command, so they are joined
                // with newlines and attached before a new id line is handled.
                if (!issueCommentParts.isEmpty()) {
                    commandsWithComments.last().comment = issueCommentParts.joinToString("\n")
                    issueCommentParts.clear()
                }
                if (containsTargetId(change, issueIds)) {
                    statisticsService.logServerEvent(ServiceLocator.getBean("vcsChangeHasCommand") as StatisticsProvider)

                    val start = matcher.start(4)
                    val end = matcher.end(4)

                    // Without a resolved user, the command span gets an error entry and is not
                    // parsed. `waitForComment` stays false, so following lines are ignored.
                    if (user == null) {
                        execInfos.add(CommandExecutionInfo(start, end).apply {
                            errorText = localizer.localizedMsg("TeamcityChange.Could_not_resolve_Youtrack_user")
                        })
                        continue
                    } else {
                        waitForComment = true
                        val parseCommandString = parseCommandString(user, change, matcher.group(4) ?: "")
                        commandsWithComments.add(CommandWithComment(parseCommandString, start, end, user))
                    }
                }

            } else if (waitForComment) {
                issueCommentParts.add(commentPart)
            }
        }

        // Attaches comment lines that trail the last command.
        if (!issueCommentParts.isEmpty()) {
            commandsWithComments.last().comment = issueCommentParts.joinToString("\n")
        }

        commandsWithComments.forEach {
            if (!it.commands.text.isBlank()) {
                execInfos.addAll(executeCommandsAndStoreInfos(change, it))
            } else {
                // A command with empty text but a comment only posts that comment, and only if the
                // processor allows comments. It is posted as the user, under the temporary
                // principal.
                val comment = it.comment?.trim()
                if (comment.isNullOrBlank() || !change.processor.addComments) {
                    return@forEach
                } else {
                    try {
                        principalManager.setTemporaryServerPrincipal(it.user)
                        XdIssueComment.new(it.comment!!, change.issue, it.user)
                    } finally {
                        principalManager.unsetTemporaryServerPrincipal()
                    }
                }
            }
        }
        // If nothing produced an execution info, an error is logged once for each parsed command.
        if (execInfos.isNotEmpty()) {
            change.commandExecutionInfos = CommandExecutionInfo.marshal(execInfos)
        } else {
            commandsWithComments.forEach {
                change.processor.logError("Not empty command '${comment}' has empty command list: ${it.commands.debugDescription}")
            }
        }
    }

    /**
     * A command list with parse errors is not executed; its cell infos are returned instead.
     * Otherwise the commands run as the user in a new transaction of the transient store.
     */
    private fun executeCommandsAndStoreInfos(vcsChange: XdVcsChange, wc: CommandWithComment): List<CommandExecutionInfo> {

        val (commandList, commandStringStart, commandStringEnd, onBehalfOf, issueComment) = wc
        try {
            principalManager.setTemporaryServerPrincipal(onBehalfOf)
            if (commandList.hasErrors()) {
                return processCommandList(commandList, commandStringStart)
            }
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }

        val hostIssue = vcsChange.issue
        val addComments = vcsChange.processor.addComments
        try {
            try {
                principalManager.setTemporaryServerPrincipal(onBehalfOf)
                return DnqUtils.getTransientStore().transactional(isNew = true) {
                    commandService.executeCommands(commandList, issueComment, addComments, hostIssue, onBehalfOf)
                    processCommandList(commandList, commandStringStart)
                }
            } finally {
                principalManager.unsetTemporaryServerPrincipal()
            }
        } catch (e: Exception) { //eat exceptions for issue command processing
            val messageId = when (e) {
                is WorkflowException -> "VcsChange.Workflow_error_{0}"
                else -> "TeamcityChange.Command_execution_failed_{error_message}"
            }
            return listOf(CommandExecutionInfo(commandStringStart, commandStringEnd).apply {
                errorText = localizer.localizedMsg(messageId, e.message)
            })
        }

    }

    companion object: KLogging() {
        val COMMAND_PATTERN: Pattern = Pattern.compile(ISSUE_COMMAND_REGEX, Pattern.MULTILINE)
        /**
         * Captures each issue id (without its leading `#` or `^`) for `containsTargetId`.
         */
        private val COMMAND_PREFIX_PATTERN = Pattern.compile("[#^]([a-zA-Z0-9_]+-\\d+)")

        /**
         * DOTALL lets `.+?` cross line breaks, so multi-line comments can be matched.
         */
        private val COMMENT_PATTERN = Pattern.compile(".+?(\n\n+)", Pattern.DOTALL)
        private const val SPACES = "\t\\f "
        private const val SPACES_IN_BRACES = "[$SPACES]"

        /**
         * A character class of `.`, `:`, `"`, `(`, `)`, `?`, tab, form feed and space that
         * separates the id list from the command.
         */
        private const val SEPARATOR_REGEX = "[." + ":" + "\"" + "(" + ")" + "?" + SPACES + "]"
        private const val COMMAND_PREFIX_REGEX = "[#^][a-zA-Z0-9_]+-\\d+"
        /**
         * Per line, with MULTILINE: group 1 is one or more `#`/`^` ids separated by commas or
         * semicolons, and group 4 is the optional command after a separator. The alternative,
         * group 5, captures any other non-empty line.
         */
        private const val ISSUE_COMMAND_REGEX = ".*?($COMMAND_PREFIX_REGEX($SPACES_IN_BRACES*[,;]$SPACES_IN_BRACES*$COMMAND_PREFIX_REGEX)*)($SEPARATOR_REGEX$SPACES_IN_BRACES*([\\S$SPACES]+?))?$|(.+?$)"

        private data class CommandWithComment(val commands: ICommandList, val commandStart: Int, val commandEnd: Int, val user: XdUser, var comment: String? = null)

        /**
         * The ids are compared case-insensitively with the change's issue id; one match is enough.
         */
        private fun containsTargetId(change: XdVcsChange, ids: String): Boolean {
            val matcher = COMMAND_PREFIX_PATTERN.matcher(ids)
            while (matcher.find()) {
                if (change.issue.idReadable.equals(matcher.group(1), ignoreCase = true)) {
                    return true
                }
            }
            return false
        }

        private fun parseCommandString(user: XdUser?, change: XdVcsChange, command: String): ICommandList {
            if (user == null) throw IllegalArgumentException("User is null")
            val ctx = contextFactory.createCommandContext(user)
            // The parse context has only the change's issue selected, so commands are parsed
            // against that issue.
            ctx.setSelectedIssues(listOf(change.issue))

            try {
                principalManager.setTemporaryServerPrincipal(user)
                return commandService.parse(command, ctx)
            } finally {
                principalManager.unsetTemporaryServerPrincipal()
            }
        }

        /**
         * Cell offsets are relative to the command string, so adding its start turns them into
         * positions in the full comment text.
         */
        private fun processCommandList(commandList: ICommandList, commandStringStart: Int): List<CommandExecutionInfo> =
            commandList.commands.
                flatMap { it.cells }.
                filterNot { it.type == 4 }.
                map { cell ->
                    CommandExecutionInfo(commandStringStart + cell.start, commandStringStart + cell.end).apply {
                        if (cell.isError) {
                            errorText = cell.text
                        }
                    }
                }
    }
}

// the bean name is the class's simple name with a lower-case first letter
val vcsChangesService: VcsChangesService get() = ServiceLocator.getBean(
    VcsChangesService::class.java.simpleName.let {
        // For example, "VcsChangesService" becomes "vcsChangesService".
        it.take(1).lowercase() + it.drop(1)
    }
) as VcsChangesService
