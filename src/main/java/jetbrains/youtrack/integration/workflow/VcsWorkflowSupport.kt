package jetbrains.youtrack.integration.workflow

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.integration.persistence.vcs.XdAbstractVcsItem
import jetbrains.youtrack.spring.runtime.ServiceLocator
import mu.KLogging
import org.springframework.stereotype.Service

@Service
class VcsWorkflowSupport {

    companion object : KLogging()

    private val summary: ThreadLocal<VcsChangesSummary<XdAbstractVcsItem>> = ThreadLocal<VcsChangesSummary<XdAbstractVcsItem>>()

    /**
     * Binds summary to current thread
     * It is guaranteed that bind can be called sometimes, if previous summary wasn't unbind due to an exception
     */
    fun bind(issue: XdIssue, added: List<XdAbstractVcsItem>, removed: List<XdAbstractVcsItem>) {
        /**
         * Overwrites any summary a missed unbind left on this thread, so rebinding needs no prior
         * cleanup.
         */
        summary.set(VcsChangesSummary<XdAbstractVcsItem>(issue, added, removed))
    }

    fun unbind() {
        // Removing the entry keeps a pooled thread from carrying this summary into later work.
        summary.remove()
    }

    fun summary(issue: XdIssue): VcsChangesSummary<XdAbstractVcsItem>? {
        val result = summary.get()
        // A summary bound for another issue yields null, not that issue's changes.
        if (result != null && result.issue == issue) {
            return result;
        }
        return null;
    }

    /**
     * Use to get summary not depending on concrete issues
     */
    fun summary(): VcsChangesSummary<XdAbstractVcsItem>? {
        return summary.get()
    }

}

val vcsWorkflowSupport: VcsWorkflowSupport get() = ServiceLocator.getBean("vcsWorkflowSupport") as VcsWorkflowSupport
