// Stand-in for the YouTrack host: the user that stands for deleted users in what they authored.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.user.XdUser

object XdDeletedUser {
    const val LOGIN = "deleted_user"

    /** The deleted-user placeholder, created at first use. */
    fun get(): XdUser = XdUser.findByLogin(LOGIN) ?: XdUser.new {
        login = LOGIN
        fullName = "Deleted user"
    }
}
