/*
 * Stores an Upsource server as a VCS server entity type named UpsourceServer. It keeps a required
 * serviceId next to the url inherited from the base class. Both the factory and the constructor
 * hook set enabled to true. A changed url signals the base class to reset its client.
 */
package jetbrains.youtrack.integration.persistence.upsource

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.integration.persistence.XdVcsServer

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.util.hasChanges

import mu.KLoggable

@ApiClass
@ApiJsDocIgnore
class XdUpsourceServer(entity: Entity) : XdVcsServer(entity) {
    companion object : XdNaturalEntityType<XdUpsourceServer>("UpsourceServer", TransientStoreContainer), KLoggable {
        override val logger = logger()

        fun new(url: String, serviceId: String): XdUpsourceServer {
            return new {
                this.url = url
                this.serviceId = serviceId
                enabled = true
            }
        }

        const val TYPE = "Upsource"
    }

    var serviceId by xdRequiredStringProp()

    // WARN: Don't add url here. It's already exists in the base class.

    override fun constructor() {
        enabled = true
    }

    override val integrationType = TYPE

    /**
     * hasChanges checks only the url, so a change to serviceId alone does not reset the client.
     */
    override fun shouldResetClient(): Boolean {
        return hasChanges(XdUpsourceServer::url)
    }
}
