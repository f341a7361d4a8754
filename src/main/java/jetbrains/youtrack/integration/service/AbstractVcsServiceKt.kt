@file:JvmName("AbstractVcsServiceKt")

package jetbrains.youtrack.integration.service

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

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
