// Stand-in for the YouTrack host: the Hub lookup of users by their VCS user names (a name-to-login table).
package jetbrains.youtrack.api.ring

import jetbrains.youtrack.core.persistent.user.XdUser

class HubUuidResolver {
    /** VCS user name to the logins Hub knows for it. */
    val vcsUserNames = mutableMapOf<String, List<String>>()

    fun findUsersByVcsUsername(vcsName: String): List<XdUser> =
        vcsUserNames[vcsName].orEmpty().mapNotNull { XdUser.findByLogin(it) }
}
