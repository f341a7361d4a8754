// Stand-in for the YouTrack host: transactions over the one global session (nested calls join the outer one).
package jetbrains.youtrack.core

import jetbrains.exodus.database.TransientStoreSession

private val depth = ThreadLocal.withInitial { 0 }

private fun <T> inTransaction(readonly: Boolean, block: (TransientStoreSession) -> T): T {
    val session = TransientStoreSession.current
    if (depth.get() > 0) return block(session)
    depth.set(1)
    try {
        val result = block(session)
        if (readonly) session.revert() else session.flush()
        return result
    } catch (e: Throwable) {
        session.revert()
        throw e
    } finally {
        depth.set(0)
    }
}

/** Runs [block] and flushes; on an exception reverts and rethrows. */
fun <T> transactional(block: (TransientStoreSession) -> T): T = inTransaction(false, block)

/** Runs [block]; whatever it changed is reverted. */
fun <T> transactionalReadonly(block: (TransientStoreSession) -> T): T = inTransaction(true, block)

fun flush() = TransientStoreSession.current.flush()

fun revert() = TransientStoreSession.current.revert()
