/*
 * Tracks, per VCS change processor, whether a run is active, plus a progress message and a state
 * message, each held in a concurrent map. startRun claims a processor atomically and endRun
 * releases it; endRun leaves both messages untouched, so they stay readable after a run ends.
 */
package jetbrains.youtrack.integration.misc

import java.util.concurrent.ConcurrentHashMap

import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

import org.springframework.stereotype.Component

@LocalScoped
@Component("progressStateHolder")
class ProgressStateHolder {

    /**
     * Used as a set: only the key matters, the value is a fixed marker.
     */
    private val progress = ConcurrentHashMap<XdVcsChangeProcessor, Class<ProgressStateHolder>>()
    private val progressMessages = ConcurrentHashMap<XdVcsChangeProcessor, String>()
    private val stateMessages = ConcurrentHashMap<XdVcsChangeProcessor, String>()

    fun isRunning(p: XdVcsChangeProcessor) = progress.containsKey(p)

    /**
     * True only for the caller whose putIfAbsent inserted the key, so two concurrent starts cannot
     * both succeed.
     */
    fun startRun(p: XdVcsChangeProcessor) = progress.putIfAbsent(p, ProgressStateHolder::class.java) == null

    fun endRun(p: XdVcsChangeProcessor) {
        progress.remove(p)
    }

    fun getStateMessage(p: XdVcsChangeProcessor) = get(stateMessages, p)

    fun setStateMessage(p: XdVcsChangeProcessor, m: String?) = set(stateMessages, p, m)

    fun getProgressMessage(p: XdVcsChangeProcessor) = get(progressMessages, p)

    fun setProgressMessage(p: XdVcsChangeProcessor, m: String?) = set(progressMessages, p, m)

    /**
     * A null or empty message removes the entry, so get then returns "", the same as a never-set
     * message.
     */
    private fun set(target: ConcurrentHashMap<XdVcsChangeProcessor, String>, p: XdVcsChangeProcessor, m: String?) {
        if (m.isNullOrEmpty()) {
            target.remove(p)
        } else {
            target[p] = m
        }
    }

    private fun get(target: ConcurrentHashMap<XdVcsChangeProcessor, String>, p: XdVcsChangeProcessor): String = target.getOrDefault(p, "")

}
