/*
 * Presents a command's execution info as a REST entity of type "VcsCommand"; the id joins start
 * and end, so start 5 and end 12 give "5:12".
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.CustomTypeId
import jetbrains.youtrack.integration.teamcity.persistence.CommandExecutionInfo

@CustomTypeId(id = "VcsCommand")
open class ParsedCommand(private val _info: CommandExecutionInfo? = null) : Entity() {

    open val id
        get() = "${info.start}:${info.end}"

    open val start
        get() = info.start

    open val end
        get() = info.end

    open val hasError
        get() = info.isError

    open val errorText
        get() = info.errorText

    /**
     * Every property reads info, so on an instance built without info any read throws
     * RuntimeException.
     */
    private val info: CommandExecutionInfo
        get() = _info ?: throw RuntimeException("Trial to access property \"info\" in $javaClass")

}
