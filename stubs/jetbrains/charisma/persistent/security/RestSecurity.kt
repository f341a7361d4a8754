// Stand-in for the YouTrack host: REST user groups, the group-link resource factory and the access assertion.
package jetbrains.charisma.persistent.security

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.metadata.EntityResourceFactory
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import javax.ws.rs.ForbiddenException

/** A link to user groups exposed as a child resource of [T]. */
class ChildLinkGroupFactory<T> : EntityResourceFactory

open class UserGroup : DatabaseEntity() {
    override val xdEntity: XdUserGroup by entityDelegate()

    companion object {
        /** The stored group a sent group names (400 without id, 404 when there is none). */
        fun updateNotNull(group: UserGroup): UserGroup = group.find()
    }
}

/** 403 unless [accessible]. */
fun assertAccess(accessible: Boolean) {
    if (!accessible) throw ForbiddenException()
}
