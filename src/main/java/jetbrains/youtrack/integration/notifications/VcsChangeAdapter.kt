/*
 * Wraps a persistent VCS change in read-only getters for notification templates, reading the
 * entity again on each access instead of caching values. Most getters pass fields straight
 * through; the others choose a user-facing reason, build a link through the change's processor,
 * wrap each command execution info in its own adapter, and format the fetch time for the logged-in
 * user.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.dates.dateFormats
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.urlProvider
import jetbrains.charisma.service.userProfileService
import org.joda.time.DateTime

class VcsChangeAdapter(val vcsChange: XdVcsChange) {
    val text: String?
        get() = vcsChange.text

    val issue: XdIssue
        get() = vcsChange.issue

    val userName: String?
        get() = vcsChange.userName

    val noUserReason: String?
        get() {
            // The first reason takes priority; the hub reason is used only when the first is null,
            // and null is returned when both are missing.
            var noUserReason = vcsChange.noUserReason
            if (noUserReason == null) {
                noUserReason = vcsChange.noHubUserReason
            }
            return noUserReason?.description
        }

    val changeUrl: String
        get() {
            val processor = vcsChange.processor
            // The processor's URL provider receives the processor itself as well as the change to
            // build the link.
            return processor.urlProvider.urlOf(processor, vcsChange)
        }

    val version: String?
        get() = vcsChange.version

    val branch: String?
        get() = vcsChange.branch

    val commandExecutionInfos: List<CommandExecutionInfoAdapter>
        get() = vcsChange.getCommandExecutionInfos().map(::CommandExecutionInfoAdapter)

    val user: Entity?
        get() = vcsChange.user?.entity

    val humanReadableDate: String
        get() {
            // Uses the profile of the logged-in user rather than the change's author, so the same
            // change can print differently in different sessions.
            val generalProfile = userProfileService.getGeneralUserProfile(loggedInUser)
            val formatter = dateFormats.humanDateTime.withLocale(generalProfile.locale)
            // The fetch time is placed in the profile's time zone, so the printed clock time
            // follows that user's zone and locale.
            val date = DateTime(vcsChange.fetched, generalProfile.timeZone)
            return formatter.print(date)
        }
}
