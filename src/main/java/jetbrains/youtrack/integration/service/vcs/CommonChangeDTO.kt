/*
 * Holds the fields of one VCS change before it is stored as an XdVcsChange, which createNewEntity
 * builds from this object. The second constructor fills the user data from a UserResolution and
 * takes the state from the processor. Equality follows the stored source entity when it is set,
 * and otherwise the concrete class and id.
 */
package jetbrains.youtrack.integration.service.vcs

import jetbrains.charisma.service.userProfileService
import jetbrains.youtrack.api.dates.dateFormats
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.UserResolution
import jetbrains.youtrack.integration.service.misc.CommandExecutionInfo
import org.joda.time.DateTime

abstract class CommonChangeDTO {
    var issue: XdIssue? = null
    var user: XdUser? = null
    var displayName: String? = null
    var id: String? = null
    var version: String? = null
    var date: Long? = null
    var comment: String? = null
    var noUserReason: XdNoUserReason? = null
    var noHubUserReason: XdNoUserReason? = null
    var files: Int = 0
    var branch: String? = null
    var processors: Iterable<XdVcsChangeProcessor> = emptyList()
    var mainProcessor: XdVcsChangeProcessor? = null
    var commandExecutionInfos: Iterable<CommandExecutionInfo> = emptyList()
    var state : Byte = 0 // state 3 is "taxidermy"
    var source : XdVcsChange? = null

    /**
     * Commands run as the change's user only when the new entity is in the DEFAULT state and
     * applyCommand is true. Otherwise a debug line is logged, or nothing happens when
     * mainProcessor is null.
     */
    open fun createNewEntity(applyCommand: Boolean) : XdVcsChange {
        val change = XdVcsChange.new(this)
        if (change.state == XdVcsChange.DEFAULT && applyCommand) {
            change.executeCommands(change.user)
        } else {
            mainProcessor?.logDebug("Command from change $version will not be applied due to processing rules")
        }
        return change
    }
    /**
     * Does nothing unless a subclass overrides it.
     */
    open fun appendToExistingEntity(change: XdVcsChange) {
    }

    constructor()
    constructor(issue: XdIssue?, processor: XdVcsChangeProcessor, userResolution: UserResolution) {
        this.issue = issue
        user = userResolution.user
        displayName = userResolution.displayName
        noUserReason = userResolution.noUserReason
        noHubUserReason = userResolution.noHubUserReason
        mainProcessor = processor
        processors = listOf(processor)
        commandExecutionInfos = emptyList()
        // A taxidermy processor marks the change LEGACY.
        state = if (processor.taxidermy) XdVcsChange.LEGACY else XdVcsChange.DEFAULT
    }

    /**
     * The date is formatted in the logged-in user's time zone. A null date makes Joda use the
     * current time.
     */
    val humanReadableDate: String
        get() = dateFormats.humanDateTime.print(DateTime(date, userProfileService.getGeneralUserProfile(loggedInUser).timeZone))

    /**
     * Hashes the source when present, otherwise the id, and gives 0 when both are null.
     */
    override fun hashCode(): Int {
        return if(source != null) source.hashCode() else id?.hashCode() ?: 0
    }

    /**
     * Without a source, two DTOs are equal only if they share the runtime class and id, two null
     * ids included.
     */
    override fun equals(other: Any?): Boolean {
        return if (other !is CommonChangeDTO) false else {
            if(source == null) {
                other.javaClass == this.javaClass && other.id == id
            } else
                source == other.source
        }
    }
}
