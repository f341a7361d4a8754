// Stand-in for the YouTrack host: the context a search or command is parsed in.
package jetbrains.youtrack.api.context

import jetbrains.youtrack.core.persistent.user.XdUser

interface IContext {
    val user: XdUser?
}
