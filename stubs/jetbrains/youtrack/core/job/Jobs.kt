// Stand-in for the YouTrack host: local background jobs, run on a named thread pool.
package jetbrains.youtrack.core.job

import jetbrains.youtrack.core.configuration.IntParameter
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

abstract class LocalJob(val metadata: String, val user: XdUser?, val transactional: Boolean) {
    protected abstract fun execute()

    fun run() {
        if (transactional) transactional { execute() } else execute()
    }
}

abstract class AbstractJobThreadPool(val name: String, size: IntParameter) {
    // daemon threads, so that a finished program ends
    val executor: ExecutorService = Executors.newFixedThreadPool(size.value) { Thread(it, name).apply { isDaemon = true } }
}

abstract class AbstractLocalJobProcessor<J : LocalJob>(private val threadPool: AbstractJobThreadPool) {
    fun queue(job: J): Future<*> = threadPool.executor.submit { job.run() }
}
