/*
 * Gives VCS integration services shared logic for running processing and for deciding whether an
 * integration is enabled. executeProcessing chooses a soft or strong restrictions executor from a
 * flag and hands it the processor, this service, vcsCommonService and the author before it runs
 * the action. The top-level extension properties read and write a processor's messages through the
 * shared progressStateHolder bean.
 */
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.core.configuration.centralManager
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.integration.service.vcs.VcsChangesService
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired

abstract class AbstractVcsService<T : XdVcsChangeProcessor> : VcsService<T> {

    @Autowired
    protected lateinit var vcsCommonService: VcsCommonService

    @Autowired
    protected lateinit var userResolutionService: VcsUserResolutionService

    @Autowired
    protected lateinit var vcsChangesService: VcsChangesService

    companion object : KLogging()

    override fun executeProcessing(processor: T, author: XdSuperUser, softRestrictions: Boolean, action: () -> Unit) {
        val strategy: VcsProcessingExecutor<T> =
                if (softRestrictions) {
                    SoftRestrictionsExecutor(processor, this, vcsCommonService, author)
                } else {
                    StrongRestrictionsExecutor(processor, this, vcsCommonService, author)
                }
        strategy.execute(action)
    }

    /**
     * A server counts as enabled only when the whole integration is enabled and the server's own
     * enabled flag is also set.
     */
    override fun isEnabled(server: XdVcsServer) = isEnabled() && server.enabled

    override fun isEnabled(): Boolean {
        // Both checks run on every call, so a change to dumb mode or to the system property takes
        // effect without a restart.
        return !centralManager.isAppDumbMode &&
                !java.lang.Boolean.getBoolean(getSystemPropertyName())
    }

    // Setting this system property to true turns the integration off
    protected open fun getSystemPropertyName(): String {
        // Boolean.getBoolean is true only when the property's value is "true", ignoring case; an
        // unset property keeps the integration on.
        return "jetbrains.youtrack.disable" + integrationType + "Integration"
    }
}

/**
 * Setting null or "" removes the stored message, and reading a missing message gives "" rather
 * than null.
 */
var XdVcsChangeProcessor.progressMessage: String?
    get() = progressStateHolder.getProgressMessage(this)
    set(m) {
        progressStateHolder.setProgressMessage(this, m)
    }

var XdVcsChangeProcessor.stateMessage: String?
    get() = progressStateHolder.getStateMessage(this)
    set(m) {
        progressStateHolder.setStateMessage(this, m)
    }
