/*
 * Decides whether a VCS change processor may run, and brackets each run with progress bookkeeping.
 * canExecute needs the processor enabled and the service to accept its server. Reading
 * checkPreconditions starts a run in progressStateHolder, and afterExecution ends it.
 */
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

class StrongRestrictionsExecutor<T : XdVcsChangeProcessor>(processor: T, service: VcsService<T>, vcsCommonService: VcsCommonService, user: XdSuperUser) : VcsProcessingExecutor<T>(processor, service, vcsCommonService, user) {

    override val canExecute: Boolean
        get() = transactionalReadonly {
            processor.enabled && service.isEnabled(processor.server)
        }

    /**
     * A getter with a side effect: each read calls startRun again, so read it once per run and
     * pair it with afterExecution.
     */
    override val checkPreconditions: Boolean
        get() = transactionalReadonly {
            progressStateHolder.startRun(processor)
        }

    /**
     * Calls endRun to close what checkPreconditions opened.
     */
    override fun afterExecution() {
        transactionalReadonly {
            progressStateHolder.endRun(processor)
        }
    }

}
