/*
 * Spring-managed lookup from a server or processor to its VcsService. find scans the injected
 * list, matching by integrationType string. serviceOf uses a map keyed by processor entity type,
 * which is built from the same list and can be extended with bind.
 */
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import org.springframework.stereotype.Service

/**
 * Represents a registry for [VcsService]s
 */
@Service("vcsServiceRegistry")
class VcsServiceRegistry(val services: List<VcsService<*>>) {

    /**
     * If two services report the same entityType, toMap keeps the later one.
     */
    @Suppress("UNCHECKED_CAST")
    private val servicesMap: MutableMap<XdEntityType<XdVcsChangeProcessor>, VcsService<*>> = services
            .map { Pair(it.entityType as XdEntityType<XdVcsChangeProcessor>, it) }.toMap().toMutableMap()

    @Suppress("UNCHECKED_CAST")
    fun find(server: XdVcsServer): VcsService<XdVcsChangeProcessor> {
        // Throws IllegalArgumentException when no service matches the server's integration type.
        return services.find { it.integrationType == server.integrationType } as? VcsService<XdVcsChangeProcessor>
                ?: throw IllegalArgumentException("Unknown integration type ${server.integrationType}")
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : XdVcsChangeProcessor> serviceOf(processor: T): VcsService<T> {
        // The processor's persistent type is resolved through XdModel. The !! fails for an
        // unregistered type, and the cast fails when no service is mapped.
        return servicesMap[XdModel.get(processor.entity.type)!!.entityType] as VcsService<T>
    }

    @Suppress("UNCHECKED_CAST")
    fun bind(type: XdEntityType<out XdVcsChangeProcessor>, service: VcsService<*>) {
        // Replaces any existing mapping for the type; find is unaffected because it reads the
        // list.
        servicesMap[type as XdEntityType<XdVcsChangeProcessor>] = service
    }
}
