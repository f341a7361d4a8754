/*
 * Exposes a VCS server as a REST resource with its URL, enabled flag, last fetch start time, SSL
 * key link and bound changes processors. Subclasses name the processor class and persistent entity
 * type, which configure the virtual "server" link behind changesProcessors. updateFrom copies
 * incoming values into the entity, looking up each incoming processor first. Reads need
 * ADMIN_READ_APP or UPDATE_PROJECT, and so do the filtered fields lastFetchStart and sslKey.
 * Updates need ADMIN_UPDATE_APP, except for changesProcessors.
 */
package jetbrains.youtrack.integration.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.ssl.keystore.StorageEntry
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.virtual
import jetbrains.youtrack.gaprest.db.resource.ChildEntitySequenceResourceFactory
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.integration.persistence.XdVcsServer
import kotlinx.dnq.XdEntityType
import kotlin.reflect.KProperty1

abstract class VcsServer<Type : ChangesProcessor> : DatabaseEntity() {
    /**
     * VCS server URL
     */
    var url by string()
    /**
     * Flag showing whether VCS integration is enabled for this server or not
     */
    var enabled by boolean()

    /**
     * Timestamp when changes fetching from this VCS server was started at last time.
     */
    open val lastFetchStart: Long by long().filter(securityFilter)
    /**
     * When using ssl use this key (null if no).
     */
    var sslKey by directed(StorageEntry::class.java).filter(securityFilter)
    /**
     * VCS changes processors bound with this VCS server.
     */
    var changesProcessors: Collection<Type> by virtual(changesProcessorClass(), "server")
            .by(changesProcessorType().entityType)
            .resource(ChildEntitySequenceResourceFactory(changesProcessorClass()))

    /**
     * This is called while the base class initializes its properties, so implementations must not
     * read subclass fields that are set later.
     */
    abstract fun changesProcessorClass(): Class<Type>

    abstract fun changesProcessorType(): XdEntityType<*>

    override fun updateFrom(that: Entity) {
        apply(that, VcsServer<Type>::url)
        apply(that, VcsServer<Type>::enabled)
        applyLink(that, VcsServer<Type>::sslKey)
        // Each incoming processor is replaced by its stored entity through find() before the
        // collection is assigned, so only existing processors are linked.
        apply(that, VcsServer<Type>::changesProcessors) { server -> server.changesProcessors.map { it.find() }.toMutableList() }
    }

    override val xdEntity: XdVcsServer by entityDelegate()

    // Accessible to users who can read application settings or update projects
    protected override fun isAccessible(): Boolean {
        // These are the same two permissions that securityFilter checks for individual fields.
        return security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP)
                || security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT)
    }

    override fun canUpdate(): Boolean {
        return (security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP))
    }

    override fun canUpdateProperty(property: KProperty1<*, *>): Boolean {
        // This returns true for changesProcessors whatever the caller's permissions, and any other
        // property falls back to the inherited canUpdate.
        return property.name == "changesProcessors" || super.canUpdate()
    }

    companion object {
        /**
         * Both the entity and the value are ignored, so the result depends only on the logged-in
         * user.
         */
        val securityFilter: (VcsServer<*>, Any?) -> Boolean = { _, _ ->
            security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP)
                    || security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT)
        }
    }
}
