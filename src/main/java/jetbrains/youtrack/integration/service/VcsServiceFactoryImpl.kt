/*
 * Picks the VCS service whose integration type matches a server's, from all VcsService beans that
 * Spring injects into services.
 */
package jetbrains.youtrack.integration.service

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.integration.vcs.VcsServiceFactory
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("vcsServiceFactory")
class VcsServiceFactoryImpl : VcsServiceFactory {

    @Autowired
    lateinit var services: List<VcsService<*>>

    fun find(server: XdVcsServer): VcsService<*> {
        // If several services share a type, the first in list order wins; if none match,
        // IllegalArgumentException names the type.
        return services.find { it.integrationType == server.integrationType }
            ?: throw IllegalArgumentException("Unknown integration type ${server.integrationType}")
    }

    override fun find(server: Entity): VcsService<*> = find(server.toXd<XdVcsServer>())
}
