// Stand-in for the YouTrack host: issue comments, user profiles and the transaction timestamp.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.time.systemTimeService
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTimeZone
import java.util.Locale

class XdIssueComment(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueComment>("IssueComment", TransientStoreContainer) {
        fun new(text: String, issue: XdIssue, author: XdUser): XdIssueComment = new {
            this.text = text
            this.issue = issue
            this.author = author
            this.created = systemTimeService.now
        }
    }

    var text by xdBlobStringProp()
    var issue by xdLink1(XdIssue)
    var author by xdLink0_1(XdUser)
    var created by xdLongProp()
}

class XdUserProfile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserProfile>("UserProfile", TransientStoreContainer) {
        fun of(user: XdUser): XdUserProfile = filter { it.user eq user }.firstOrNull() ?: new { this.user = user }
    }

    var user by xdLink1(XdUser)
    var timeZoneId by xdStringProp()
    var localeTag by xdStringProp()

    val timeZone: DateTimeZone get() = timeZoneId?.let { DateTimeZone.forID(it) } ?: DateTimeZone.UTC
    val locale: Locale get() = localeTag?.let { Locale.forLanguageTag(it) } ?: Locale.ENGLISH
}

/** The time of the current transaction, taken at first use. */
val lazyTransactionTimestamp: Long get() = systemTimeService.now
