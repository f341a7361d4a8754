/*
 * Wraps a CommandExecutionInfo as a REST entity of type VcsCommand, exposing its span and error
 * details; the id joins start and end, for example "3:10".
 */
package jetbrains.youtrack.integration.gap.vcs

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.CustomTypeId
import jetbrains.youtrack.integration.service.misc.CommandExecutionInfo

@CustomTypeId(id = "VcsCommand")
open class ParsedCommand(private val _info: CommandExecutionInfo? = null) : Entity() {

    override val id: String
        get() = "${info.start}:${info.end}"

    val start: Int
        get() = info.start

    val end: Int
        get() = info.end

    val hasError: Boolean
        get() = info.isError

    val errorText: String?
        get() = info.errorText

    /**
     * Every property reads through here, so an instance built without info throws on any access,
     * including id.
     */
    private val info: CommandExecutionInfo
        get() = _info ?: throw RuntimeException("Trial to access property \"info\" in ${this::class.java}")

    override fun isAccessible(): Boolean {
        return true
    }

}
