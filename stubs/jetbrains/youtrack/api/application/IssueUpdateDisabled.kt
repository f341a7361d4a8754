// Stand-in for the YouTrack host: running an action with issue updates disabled.
package jetbrains.youtrack.api.application

import jetbrains.youtrack.persistent.IssueUpdateDisabled

/** Runs [action] in the [context]. */
fun <T> runWith(context: IssueUpdateDisabled, action: () -> T): T {
    val depth = context.depth
    depth.set(depth.get() + 1)
    try {
        return action()
    } finally {
        depth.set(depth.get() - 1)
    }
}
