package jetbrains.youtrack.integration.gap

import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.core.persistent.user.XdUser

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
