/*
 * Builds web URLs for a processor and for its VCS items. The extension property reaches a
 * processor's provider through its registered service.
 */
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdAbstractVcsItem

interface VcsUrlProvider<PROCESSOR : XdVcsChangeProcessor> {
    fun urlOf(processor: PROCESSOR, vcsItem: XdAbstractVcsItem): String

    fun urlOf(processor: PROCESSOR): String
}

/**
 * Looks up the service on every access through serviceOf.
 */
val <T : XdVcsChangeProcessor> T.urlProvider: VcsUrlProvider<T>
    get() = serviceRegistry.serviceOf(this).urlProvider
