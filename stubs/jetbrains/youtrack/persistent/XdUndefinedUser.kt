// Stand-in for the YouTrack host: the user that stands for authors no account matches.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.user.XdUser

object XdUndefinedUser {
    const val LOGIN = "<undefined>"

    /** The undefined user, created at first use. */
    fun get(): XdUser = XdUser.findByLogin(LOGIN) ?: XdUser.new {
        login = LOGIN
        fullName = "Undefined user"
    }
}
