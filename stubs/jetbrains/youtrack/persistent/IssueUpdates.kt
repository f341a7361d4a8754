// Stand-in for the YouTrack host: the switch under which changes to issues do not count as updates of them.
package jetbrains.youtrack.persistent

object IssueUpdateDisabled {
    internal val depth: ThreadLocal<Int> = ThreadLocal.withInitial { 0 }

    /** True while a migration changes issues without updating them. */
    val isActive: Boolean get() = depth.get() > 0
}

val issueUpdateDisabled: IssueUpdateDisabled get() = IssueUpdateDisabled
