/*
 * Read-only wrapper that passes the error flag and error text through from CommandExecutionInfo on
 * each read.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.youtrack.integration.service.misc.CommandExecutionInfo

class CommandExecutionInfoAdapter(val info: CommandExecutionInfo) {
    val isError: Boolean get() = info.isError
    val errorText: String? get() = info.errorText
}
