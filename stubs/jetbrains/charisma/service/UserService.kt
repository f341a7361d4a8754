// Stand-in for the YouTrack host: the users service (the system user host jobs act as).
package jetbrains.charisma.service

import jetbrains.youtrack.core.persistent.user.XdUser

object UserService {
    /** The system user, created at first use. */
    val root: XdUser get() = XdUser.findByLogin("root") ?: XdUser.new { login = "root"; isSystem = true }
}

val userService: UserService get() = UserService
