// Stand-in for the YouTrack host: the switch under which changes to issues do not count as updates of them.
package jetbrains.youtrack.persistent

object IssueUpdateDisabled

val issueUpdateDisabled: IssueUpdateDisabled get() = IssueUpdateDisabled
