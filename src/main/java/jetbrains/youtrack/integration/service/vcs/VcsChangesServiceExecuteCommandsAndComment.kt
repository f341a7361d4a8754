/*
 * Runs a command list inside a store session and collects the execution info for each command. It
 * may then add a comment to the host issue as the given user, but only when addComments is true
 * and the comment text is not null or empty.
 */
package jetbrains.youtrack.integration.service.vcs

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.service.misc.CommandExecutionInfo
import jetbrains.youtrack.persistent.XdIssueComment

internal class VcsChangesServiceExecuteCommandsAndComment(
    private val commandList: ICommandList,
    private val issueComment: String?,
    private val addComments: Boolean,
    private val hostIssue: XdIssue,
    private val onBehalfOf: XdUser,
    private val commandStringStart: Int
) : Function1<TransientStoreSession, List<CommandExecutionInfo>> {

    override fun invoke(session: TransientStoreSession): List<CommandExecutionInfo> {
        // Execution must come first so that the infos built on the next line describe commands
        // that have already run.
        commandList.execute(false)
        // commandStringStart is passed along so each info is built relative to that start
        // position.
        val executionInfos = VcsChangesService.executeCommandsAndStoreInfosProcessCommandList(commandList, commandStringStart)
        // the comment is only added when every command succeeded
        if (executionInfos.none { it.isError } &&
            !issueComment.isNullOrEmpty() &&
            addComments) {
            XdIssueComment.new(issueComment, hostIssue, onBehalfOf)
        }
        // The infos are returned whether or not a comment was added, including any error entries.
        return executionInfos
    }
}
