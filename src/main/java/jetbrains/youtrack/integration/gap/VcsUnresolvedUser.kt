/*
 * Represents a VCS author name that matches no user as a locked User. The extension function wraps
 * the undefined-user entity together with the name, and the id becomes the base id plus that name.
 */
package jetbrains.youtrack.integration.gap

import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdUndefinedUser

@RestPublic
@SecondarySerializer
open class VcsUnresolvedUser(private val userName: String? = null) : User() {
    override val xdEntity: XdUser
        get() = super.xdEntity

    override val id: String
        get() = super.id + "." + userName.orEmpty()

    open val name: String?
        get() = userName

    open val isLocked: Boolean
        get() = true
}

internal fun String?.wrapAsVcsUnresolvedUser() : User = XodusDatabase.wrap(VcsUnresolvedUser::class, XdUndefinedUser.get().entity, this)
