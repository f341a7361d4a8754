/*
 * Shared helpers that write a VCS processor's problems and sync time both to the log and to its
 * progress state message. Messages build up in progressStateHolder as newline-joined lines, and
 * nothing here clears them.
 */
package jetbrains.youtrack.integration.service

import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.youtrack.api.dates.dateFormats
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.spring.runtime.ServiceLocator
import mu.KLogging
import org.joda.time.DateTime
import org.springframework.stereotype.Service

@Service
class VcsCommonService() {

    /**
     * With asError, the full stack trace goes to error level. Otherwise only the exception message
     * goes to warn and the stack trace goes to debug. The prefix comes from processor.logPrefix.
     */
    fun logException(processor: XdVcsChangeProcessor, e: Throwable, message: String, asError: Boolean, addStateMessage: Boolean) {
        if (addStateMessage) {
            addStateMessage(processor, message)
        }
        val m = processor.logPrefix + message + ". Reason: "
        if (asError) {
            logger.error(m, e)
        } else {
            logger.warn(m + e.message)
            logger.debug(m, e)
        }
    }

    fun setSynchronizedAt(processor: XdVcsChangeProcessor) {
        // Formats the current time in the application timezone, using the current localizer
        // locale.
        val dateTime = dateFormats.gmailLike.withLocale(jetbrains.youtrack.core.l10n.localizer.locale).print(DateTime(xdApplicationMetaData.timezone))
        addStateMessage(processor, localizer.localizedMsg("TeamcityBuildConfMapping.Synchronized_at_{0}", dateTime))
    }

    private fun addStateMessage(changesProcessor: XdVcsChangeProcessor, message: String) {
        // Adds the new message as the next line, or uses it alone when the stored message is
        // empty.
        progressStateHolder.setStateMessage(changesProcessor, with(progressStateHolder.getStateMessage(changesProcessor)) {
            if (isEmpty()) message else "$this\n$message"
        })
    }

    companion object : KLogging()

}

/**
 * Looked up once, when this file's top-level properties are first initialized, and not on each
 * access.
 */
val vcsCommonService: VcsCommonService = ServiceLocator.getBean<VcsCommonService>("vcsCommonService")
