/*
 * Runs a VCS processing action for one change processor only after it passes a series of guards.
 * First it checks that the processor is not removed, then the subclass's canExecute, then its
 * checkPreconditions. Each of these reads or logs in its own short transaction and returns early
 * with a log entry when a guard fails. When all pass, it clears the state message, sets a progress
 * message and runs the action under a temporary server principal. afterExecution then runs whether
 * the action succeeds or throws.
 */
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

abstract class VcsProcessingExecutor<T : XdVcsChangeProcessor>(val processor: T,
                                                               val service: VcsService<T>,
                                                               val vcsCommonService: VcsCommonService,
                                                               val authorUser: XdSuperUser) {

    /**
     * Evaluated once, inside a transaction, when the executor is constructed, and reused for every
     * execute call.
     */
    private val user = transactional { authorUser }

    fun execute(action: () -> Unit) {
        val isRemoved = transactionalReadonly {
            processor.isRemoved
        }
        if (isRemoved) {
            vcsLogger.info { "processor ${processor.xdId} is removed. Skipping executing" }
            return
        }

        // Both guard properties are read here outside any transaction, so subclasses decide what
        // their getters need.
        if (!canExecute) {
            transactionalReadonly {
                processor.logInfo("Processing disabled. Return")
            }
            return
        }

        transactionalReadonly {
            processor.logInfo("Process configuration")
        }
        if (!checkPreconditions) {
            transactionalReadonly {
                processor.logInfo("Already in progress. Return.")
            }
            return
        }
        initMessages(processor)
        try {
            try {
                // The inner finally unsets the principal before the outer catch logs and before
                // afterExecution runs.
                principalManager.setTemporaryServerPrincipal(user)
                action()
            } finally {
                principalManager.unsetTemporaryServerPrincipal()
            }
        } catch (th: Throwable) {
            processor.logError("Failed execute processing", th)
            // The error is logged on the processor and then rethrown, so the caller still sees the
            // failure.
            throw th
        } finally {
            afterExecution()
        }

    }

    private fun initMessages(changeProcessor: XdVcsChangeProcessor) {
        transactional {
            changeProcessor.stateMessage = null
            changeProcessor.setProgressMessage(localizer.localizedMsg("TeamcityBuildConfMapping.Synchronizing"))
        }

    }

    /**
     * No-op hook for subclasses, called after every execution that got past the guards.
     */
    open fun afterExecution() {

    }

    abstract val canExecute: Boolean

    abstract val checkPreconditions: Boolean


}
