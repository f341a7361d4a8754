// Stand-in for the YouTrack host: users and user groups.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

open class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>("User", TransientStoreContainer) {
        fun findByLogin(login: String): XdUser? = filter { it.login eq login }.firstOrNull()
    }

    var login by xdRequiredStringProp(unique = true)
    var email by xdStringProp()
    var fullName by xdStringProp()
    var banned by xdBooleanProp()
    var isAdmin by xdBooleanProp()
    /** Service users (integrations) and system users see everything. */
    var isService by xdBooleanProp()
    var isSystem by xdBooleanProp()
    val groups: XdMutableQuery<XdUserGroup> by xdLink0_N(XdUserGroup::users)

    override fun toString() = login
}

/** A user an integration acts as. */
open class XdSuperUser(entity: Entity) : XdUser(entity) {
    companion object : XdNaturalEntityType<XdSuperUser>("SuperUser", TransientStoreContainer) {
        /** The super user with the given login, created at first use. */
        fun named(login: String): XdSuperUser =
            filter { it.login eq login }.firstOrNull() ?: new { this.login = login; this.isService = true }
    }
}

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>("UserGroup", TransientStoreContainer)

    var name by xdRequiredStringProp(unique = true)
    var allUsersGroup by xdBooleanProp()
    val users: XdMutableQuery<XdUser> by xdLink0_N(XdUser::groups)
}
