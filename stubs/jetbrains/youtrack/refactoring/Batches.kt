// Stand-in for the YouTrack host: processing of large queries in flushed batches.
package jetbrains.youtrack.refactoring

import jetbrains.youtrack.core.flush
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.toList
import mu.KotlinLogging

private val batchLogger = KotlinLogging.logger("jetbrains.youtrack.refactoring")

/** Runs [action] on each entity of the query, flushing after every [batchSize]; [message] takes the count done. */
fun <T : XdEntity> XdQuery<T>.processInBatches(message: String, batchSize: Int, action: (T) -> Unit) {
    toList().chunked(batchSize).fold(0) { done, batch ->
        batch.forEach(action)
        flush()
        (done + batch.size).also { batchLogger.info { message.format(it) } }
    }
}

/** The same for a query that the action shrinks (the entities it handles leave the query). */
fun <T : XdEntity> XdQuery<T>.processInBatchesReducingSequence(message: String, action: (T) -> Unit) =
    processInBatches(message, 100, action)
