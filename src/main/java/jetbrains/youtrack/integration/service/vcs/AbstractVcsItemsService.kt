/*
 * Base for services that record VCS items against issues. It sends each issue's added and removed
 * changes through workflow with a change-event marker bound, and flushes or reverts each issue on
 * its own, so one failing issue does not undo the others. It also runs actions with the rule
 * engine disabled, and pulls issue ids out of commit messages and branch names using one shared
 * pattern.
 */
package jetbrains.youtrack.integration.service.vcs

import java.util.regex.Matcher
import java.util.regex.Pattern

import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.youtrack.api.application.RuleEngine
import jetbrains.youtrack.api.application.ruleEngineDisabled
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.revert
import jetbrains.youtrack.integration.event.buildServerChangeEventMarker
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdAbstractVcsItem
import jetbrains.youtrack.integration.service.VcsCommonService
import jetbrains.youtrack.integration.service.VcsService
import jetbrains.youtrack.integration.service.serviceRegistry
import jetbrains.youtrack.integration.workflow.vcsWorkflowSupport

import mu.KLogging

abstract class AbstractVcsItemsService(
    protected val vcsCommonService: VcsCommonService,
    protected val ruleEngine: RuleEngine) {

    protected val XdVcsChangeProcessor.service: VcsService<XdVcsChangeProcessor>
        get() = serviceRegistry.serviceOf(this)

    /**
     * Keys from both groupings are joined, so an issue that has only removed changes still gets
     * its workflow run.
     */
    protected fun triggerWorkflows(processor: XdVcsChangeProcessor, addedChanges: List<XdAbstractVcsItem>, removedChanges: List<XdAbstractVcsItem>) {
        val addedGrouped = addedChanges.groupBy { it.issue }
        val removedGrouped = removedChanges.groupBy { it.issue }
        val relatedIssues = addedGrouped.keys + removedGrouped.keys

        relatedIssues.forEach {
            val added = addedGrouped[it] ?: emptyList()
            val removed = removedGrouped[it] ?: emptyList()

            try {
                buildServerChangeEventMarker.add()
                vcsWorkflowSupport.bind(it, added, removed)
                // A new nanoTime value on every pass means the processor is modified in each
                // flush.
                processor.touchMeToMakeToCallListeners = System.nanoTime()
                flush()
            } catch (e: Exception) {
                // Only this issue's pending changes are discarded; the loop then moves on to the
                // next issue.
                revert()
                processor.logInfo("${it.idReadable} fail to trigger workflow for changes changes: added - ${added.size}, removed - ${removed.size}")
            } finally {
                // Unbinding happens in reverse order of binding and runs even after a failure.
                vcsWorkflowSupport.unbind()
                buildServerChangeEventMarker.remove()
            }
        }
    }

    protected fun runWithoutWorkflow(action: () -> Unit) {
        // The flush happens inside runWith, so it also runs with rules disabled.
        ruleEngineDisabled.runWith { action(); flush() }
    }

    protected fun flushWithoutWorkflow() {
        // the flush itself is done by runWithoutWorkflow
        runWithoutWorkflow {  }
    }

    companion object : KLogging() {
        /**
         * Group 1 is an optional prefix, group 2 is the id, and group 3 is one trailing non-word
         * or whitespace char. For example, "PRJ-12, done" gives group 2 "PRJ-12" and group 3 ",",
         * and "CR-PRJ-12" gives group 1 "CR-".
         */
        private val ISSUE_OR_CODE_REVIEW = Pattern.compile("([a-zA-Z0-9_]+-)?([a-zA-Z0-9_]+-\\d+)([\\W\\s])?")
        private val ACCEPTED_CHARS = ",;):[]{}(".map { it.toString() }
        val ALLOW_DOT_AFTER_ISSUE_ID = "jetbrains.youtrack.vcs.issue_followed_by_dot"

        /**
         * Matches that have a prefix in group 1 are skipped, and the returned set removes
         * duplicates.
         */
        fun extractIdFromCommit(source: String?): Set<String> {
            if (source.isNullOrEmpty()) {
                return emptySet()
            }
            val m = ISSUE_OR_CODE_REVIEW.matcher(source)
            return sequence {
                while (m.find()) {
                    if (m.group(1) != null || m.groupCount() != 3) {
                        continue
                    }
                    if (m.isValidVcsChangesSeparator()) {
                        yield(m.group(2).trim())
                    }
                }
            }.toSet()
        }

        internal fun Matcher.isValidVcsChangesSeparator(): Boolean {
            val separator = group(3)
            // A match at the end of the text has no separator, so "PRJ-12" alone is accepted.
            if (separator.isNullOrBlank()) return true

            if (ACCEPTED_CHARS.indexOf(separator) >= 0) {
                return true
            }

            // "PRJ-12." is accepted only when the parameter is set to true; by default it is
            // rejected and logged.
            if (separator == "." && ConfigurationParameter.getParameter(ALLOW_DOT_AFTER_ISSUE_ID, "false").toBoolean()) {
                return true
            }

            logger.info("Ignoring ${group()} because of invalid separator char '$separator'")
            return false
        }

        /**
         * There are no prefix or separator checks here, so "CR-PRJ-12" yields "PRJ-12".
         */
        fun extractIdFromBranchName(source: String?): Set<String> {
            if (source.isNullOrEmpty()) {
                return emptySet()
            }
            val m = ISSUE_OR_CODE_REVIEW.matcher(source)
            return sequence {
                while (m.find()) {
                    yield(m.group(2).trim())
                }
            }.toSet()
        }
    }
}
