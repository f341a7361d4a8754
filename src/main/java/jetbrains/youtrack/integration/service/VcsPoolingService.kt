/*
 * Base for services that pull changes from a server, either for all its processors or for one,
 * synchronously or asynchronously.
 */
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer

abstract class VcsPoolingService<S : XdVcsServer, T : XdVcsChangeProcessor> : AbstractVcsService<T>() {

    abstract fun pull(server: S)

    abstract fun pull(server: S, processor: T)

    abstract fun asyncPull(server: S, processors: Collection<T>)

    /**
     * By default, an async pull for one processor is an async pull over a single-element list.
     */
    open fun asyncPull(server: S, processor: T) = asyncPull(server, listOf(processor))
}
