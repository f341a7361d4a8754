/*
 * Runs any lambda as a LocalJob. Metadata, user (default null) and the transactional flag (default
 * false) pass straight to LocalJob.
 */
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.persistent.user.XdUser

class VcsJob(metadata: String, user: XdUser? = null, transactional: Boolean = false, private val action: () -> Unit) : LocalJob(metadata, user, transactional) {

    override fun execute() {
        action.invoke()
    }
}
