// Stand-in for the YouTrack host: a user job that runs its action in a transaction.
package jetbrains.charisma.executor

import jetbrains.youtrack.api.executor.PersistentUserActionJob
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.core.transactional

class SilentTransactionalUserActionJob<T : XdUserJob>(job: T, private val action: (T) -> Unit) : PersistentUserActionJob<T>(job) {
    override fun run() {
        transactional { action(job) }
    }
}
