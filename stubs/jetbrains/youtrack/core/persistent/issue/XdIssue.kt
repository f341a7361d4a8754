// Stand-in for the YouTrack host: issues and projects.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.XdTextContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A project, also the folder its issues are searched in. */
open class XdIssueFolder(entity: Entity) : XdEntity(entity)

class XdProject(entity: Entity) : XdIssueFolder(entity) {
    companion object : XdNaturalEntityType<XdProject>("Project", TransientStoreContainer)

    var name by xdRequiredStringProp()
    var shortName by xdRequiredStringProp(unique = true)
    var archived by xdBooleanProp()
    var leader by xdLink1(XdUser)
    /** The team: users who can read and update the project. */
    val team: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup)
    /** The last issue number given in this project. */
    var lastIssueNumber by xdLongProp()
}

class XdIssue(entity: Entity) : XdEntity(entity), XdTextContainer {
    companion object : XdNaturalEntityType<XdIssue>("Issue", TransientStoreContainer) {
        /** Creates an issue in the project, numbered as the project's next. */
        fun new(project: XdProject, summary: String): XdIssue = new {
            this.project = project
            project.lastIssueNumber = project.lastIssueNumber + 1
            this.numberInProject = project.lastIssueNumber
            this.summary = summary
        }
    }

    var project by xdLink1(XdProject)
    var numberInProject by xdLongProp()
    var summary by xdStringProp()
    var isDraft by xdBooleanProp()

    /** The State field. */
    var state by xdStringProp(dbName = "State")
    /** The Assignee field. */
    val assignees: XdMutableQuery<XdUser> by xdLink0_N(XdUser, dbPropertyName = "Assignee")
    /** The tags, comma-separated. */
    var tags by xdStringProp()

    val idReadable: String get() = "${project.shortName}-$numberInProject"

    val isResolved: Boolean get() = state in RESOLVED_STATES
}

val RESOLVED_STATES = setOf("Fixed", "Verified", "Won't fix", "Duplicate", "Obsolete")
