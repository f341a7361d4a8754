/*
 * Implements the VcsService logging methods by putting getLogPrefix for the change processor in
 * front of each message and writing it to AbstractVcsService's logger. logException can first
 * append the message to the processor's progress state message. It then logs the exception either
 * as an error with its stack trace, or as a warning with only the exception message and the stack
 * trace at debug level.
 */
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.integration.persistence.VcsService
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.vcs.getProgressStateHolder
import mu.KLogging

abstract class VcsLogging : VcsService {

    companion object : KLogging()

    override fun logInfo(changesProcessor: XdVcsChangeProcessor, message: String) {
        /**
         * The lambda delays building the prefixed string until the logger has found the level
         * enabled.
         */
        AbstractVcsService.logger.info({getLogPrefix(changesProcessor) + message})
    }

    override fun logDebug(changesProcessor: XdVcsChangeProcessor, message: String) {
        AbstractVcsService.logger.debug({getLogPrefix(changesProcessor) + message})
    }

    override fun logError(changesProcessor: XdVcsChangeProcessor, message: String) {
        AbstractVcsService.logger.error({getLogPrefix(changesProcessor) + message})
    }

    override fun logException(changesProcessor: XdVcsChangeProcessor,
                             e: Exception,
                             message: String,
                             asError: Boolean,
                             addStateMessage: Boolean) {
        if (addStateMessage) {
            addStateMessage(changesProcessor, message)
        }
        // The error branch follows "Reason: " with the stack trace, while the warning branch
        // appends the exception's own message.
        val m = getLogPrefix(changesProcessor) + message + ". Reason: "
        if (asError) {
            AbstractVcsService.logger.error(m, e)
        } else {
            AbstractVcsService.logger.warn(m + e.message)
            AbstractVcsService.logger.debug(m, e)
        }
    }

    fun addStateMessage(changesProcessor: XdVcsChangeProcessor, message: String) {
        val psh = getProgressStateHolder()
        val stateMessage = psh.getStateMessage(changesProcessor)
        // Messages pile up one per line, so a state of "A" plus message "B" becomes "A\nB", and an
        // empty state takes the message as it is.
        val newStateMessage = if (stateMessage.isEmpty()) message else stateMessage + '\n' + message
        psh.setStateMessage(changesProcessor, newStateMessage)
    }
}
