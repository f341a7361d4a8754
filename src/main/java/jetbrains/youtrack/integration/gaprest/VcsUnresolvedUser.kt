/*
 * Represents the author of a VCS change that has no matching account, reporting the change's
 * recorded user name and always showing as locked.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.persistence.user.User
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdVcsChange

@RestPublic
class VcsUnresolvedUser(private val _xdVcsChange: XdVcsChange? = null) : User() {
    override val xdEntity: XdUser
        get() = super.xdEntity

    /**
     * The change's user name is appended after a dot to the inherited id; a null name leaves the
     * id ending in a dot.
     */
    override val id: String
        get() = "${super.id}.${xdVcsChange().userName ?: ""}"

    val name: String?
        get() = xdVcsChange().userName


    /**
     * Built without a change, this instance makes both id and name throw.
     */
    private fun xdVcsChange() = _xdVcsChange ?: throw RuntimeException("Can not access \"xdVcsChange\" in ${this::class.java}")

    @Suppress("unused")
    val isLocked: Boolean
        get() = true
}
