/*
 * Spring bean named "vcsChangeWrapper" that turns a raw entity-store Entity into a
 * VcsChangeAdapter for VCS change handling.
 */
package jetbrains.youtrack.integration.service

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.integration.notifications.VcsChangeAdapter
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.vcs.VcsChangeWrapper
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service("vcsChangeWrapper")
class VcsChangeWrapperImpl : VcsChangeWrapper {
    override fun wrap(vcsChange: Entity): VcsChangeAdapter {
        // toXd views the entity as an XdVcsChange before the adapter wraps it.
        return VcsChangeAdapter(vcsChange.toXd<XdVcsChange>())
    }
}
