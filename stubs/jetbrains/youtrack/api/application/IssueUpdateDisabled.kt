// Stand-in for the YouTrack host: running an action with issue updates disabled (the stand-in keeps no update times).
package jetbrains.youtrack.api.application

import jetbrains.youtrack.persistent.IssueUpdateDisabled

/** Runs [action] in the [context]. */
fun <T> runWith(context: IssueUpdateDisabled, action: () -> T): T = action()
