/*
 * Declares the operations a VCS integration needs around a change processor: resolving commit
 * authors to users, storing fetched commits as changes, converting changes back to DTOs, logging
 * with a per-processor prefix, and running commands found in changes. Both user lookups return a
 * nullable user paired with a nullable reason.
 */
package jetbrains.youtrack.integration.persistence

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.vcs.CommonChangeDTO

interface VcsService {

    /**
     * notACommiterError defaults to INTEGRATION_NOT_AN_ASSIGNEE, so callers usually pass only the
     * other two reasons.
     */
    fun resolveUser(email: String, changesProcessor: XdVcsChangeProcessor, noUserError: XdNoUserReason, multiUsersError: XdNoUserReason, notACommiterError: XdNoUserReason = XdNoUserReason.INTEGRATION_NOT_AN_ASSIGNEE): Pair<XdUser?, XdNoUserReason?>
    fun resolveUserInHub(changesProcessor: XdVcsChangeProcessor, vcsUserName: String?): Pair<XdUser?, XdNoUserReason?>
    fun processChange(changesProcessor: XdVcsChangeProcessor, dto: CommonChangeDTO)
    fun getCommit(changesProcessor: XdVcsChangeProcessor, hash: String): CommonChangeDTO?
    fun toDto(change: XdVcsChange): CommonChangeDTO
    fun getLogPrefix(changesProcessor: XdVcsChangeProcessor): String

    fun setSynchronizedAt(changesProcessor: XdVcsChangeProcessor)
    fun logInfo(changesProcessor: XdVcsChangeProcessor, message: String)
    fun logDebug(changesProcessor: XdVcsChangeProcessor, message: String)
    fun logError(changesProcessor: XdVcsChangeProcessor, message: String)
    fun logException(changesProcessor: XdVcsChangeProcessor, e: Exception, message: String, asError: Boolean, addStateMessage: Boolean)

    fun executeCommands(change: XdVcsChange, user: XdUser?)
    fun isEnabled(server: XdVcsServer): Boolean
    fun isEnabled(): Boolean
}
