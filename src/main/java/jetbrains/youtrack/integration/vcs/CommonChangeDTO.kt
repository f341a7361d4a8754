/*
 * Carries the data of one version control change before it is stored as an XdVcsChange. The
 * secondary constructor fills the author and processing state from a processor, and
 * createNewEntity stores the DTO, running its commands only in allowed cases. Equality and hashing
 * use the source entity when it is set and fall back to the id.
 */
package jetbrains.youtrack.integration.vcs

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistent.currentUser
import jetbrains.youtrack.core.dates.DateFormats
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.teamcity.persistence.CommandExecutionInfo
import jetbrains.youtrack.persistent.XdIssue
import org.joda.time.DateTime

abstract class CommonChangeDTO() {
    var issue: XdIssue? = null
    var user: XdUser? = null
    var userName: String? = null
    var id: String? = null
    var mainProcessor: XdVcsChangeProcessor? = null
    var processors: Iterable<XdVcsChangeProcessor> = listOf()
    var noUserReason: XdNoUserReason? = null
    var noHubUserReason: XdNoUserReason? = null

    var date: Long? = null
    var comment: String? = null

    // a missing date is shown as the current time
    val humanReadableDate: String
        get() = DateFormats.getFormatter("humanDateTime").print(DateTime(date, currentUser.generalProfile.timeZone))

    var version: String? = null
    var files: Int = 0
    var commandExecutionInfos: Iterable<CommandExecutionInfo> = listOf()
    var state: Byte = 0
    var source: XdVcsChange? = null
        get() = field
        set(value) {
            field = value

        }
    var branch: String? = null

    fun hasCommands(): Boolean = commandExecutionInfos.isNotEmpty()

    /**
     * Matches equals by hashing the source first, then the id, and giving 0 when both are null.
     */
    override fun hashCode(): Int = if (source != null) source!!.hashCode() else if (id != null) id!!.hashCode() else 0

    override fun equals(other: Any?): Boolean {
        if (other !is CommonChangeDTO) {
            return false
        }
        // With no source, only DTOs of the same concrete class with equal ids match, and two null
        // ids count as equal.
        if (source == null) {
            return other.javaClass == javaClass && other.id == id
        }
        return source == other.source
    }

    open fun appendToExistingEntity(change: XdVcsChange) {
    }

    open fun createNewEntity(applyCommand: Boolean): XdVcsChange {
        val change = XdVcsChange.new(this)
        // Commands run as the change's user only when the stored state is DEFAULT and applyCommand
        // is true; otherwise a debug line is logged if a main processor is set.
        if (change.state == XdVcsChange.DEFAULT && applyCommand) {
            change.executeCommands(change.user)
        } else {
            mainProcessor?.logDebug("Command from change $version will not be applied due to processing rules")
        }
        return change
    }

    constructor(issue: XdIssue?, processor: XdVcsChangeProcessor, user: XdUser?, noUserFoundReason: XdNoUserReason?, userName: String?) : this() {
        this.issue = issue
        this.user = user
        this.userName = userName
        this.mainProcessor = processor
        this.processors = listOf(processor)
        this.noUserReason = noUserFoundReason
        this.commandExecutionInfos = listOf()
        // A missing user is looked up in the hub by userName through the processor's server, and
        // the pair's second value keeps the reason when none is found.
        if (user == null) {
            val pair = processor.server.resolveInHub(processor, this.userName)
            this.user = pair.first
            this.noHubUserReason = pair.second
        } else {
            this.noHubUserReason = null
        }
        // Processors with taxidermy set mark changes LEGACY instead of DEFAULT.
        if (processor.taxidermy) {
            this.state = XdVcsChange.LEGACY
        } else {
            this.state = XdVcsChange.DEFAULT
        }
    }
}
