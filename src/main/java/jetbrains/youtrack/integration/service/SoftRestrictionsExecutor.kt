/*
 * Decides whether a VCS change processor may run. It allows a run when the processor and its
 * server are both enabled, reading both flags in a read-only transaction. It adds no precondition
 * gate.
 */
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

class SoftRestrictionsExecutor<T : XdVcsChangeProcessor>(processor: T, service: VcsService<T>, vcsCommonService: VcsCommonService, user: XdSuperUser)
    : VcsProcessingExecutor<T>(processor, service, vcsCommonService, user) {

    /**
     * A constant true, so no run-start bookkeeping happens here, unlike
     * StrongRestrictionsExecutor.
     */
    override val checkPreconditions: Boolean = true

    override val canExecute: Boolean
        get() = transactionalReadonly {
            processor.enabled && processor.server.enabled
        }

}
