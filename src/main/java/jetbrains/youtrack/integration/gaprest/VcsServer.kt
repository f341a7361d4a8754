/*
 * Base REST resource for a VCS server, holding its URL, enabled flag, last fetch start, SSL key
 * and the linked changes processors. Each subclass supplies the processor's concrete class and
 * persistent entity type through the two abstract methods, and the changesProcessors link is built
 * from them. Reading requires ADMIN_READ_APP or UPDATE_PROJECT, while general updates require
 * ADMIN_UPDATE_APP. updateFrom copies url, enabled, the sslKey link and the processor list from an
 * incoming entity onto this one.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.ssl.keystore.StorageEntry
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.virtual
import jetbrains.youtrack.gaprest.db.resource.ChildEntitySequenceResourceFactory
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.integration.persistence.XdVcsServer

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd

abstract class VcsServer<Type : ChangesProcessor> : DatabaseEntity(), Secured {
    var url by string()

    var enabled by boolean()

    /**
     * Guarded by securityFilter, which applies the same permission pair that canAccess checks.
     */
    open val lastFetchStart by long().filter(securityFilter)

    var sslKey by directed(StorageEntry::class).filter(securityFilter)

    /**
     * Virtual link whose back-reference on each processor is "server"; the subclass's class and
     * entity type decide which processors are exposed as child resources.
     */
    var changesProcessors by virtual(changesProcessorClass(), "server")
            .by(changesProcessorType().entityType)
            .resource(ChildEntitySequenceResourceFactory(changesProcessorClass().java))

    override val xdEntity
        get() = entity.toXd<XdVcsServer>()

    abstract fun changesProcessorClass(): KClass<Type>

    abstract fun changesProcessorType(): XdEntityType<*>

    /**
     * Copies url and enabled as plain values, while sslKey goes through applyLink so the stored
     * key entity is linked.
     */
    override fun updateFrom(that: Entity) {
        apply(that, VcsServer<Type>::url)
        apply(that, VcsServer<Type>::enabled)
        applyLink(that, VcsServer<Type>::sslKey)
        apply(that, VcsServer<Type>::changesProcessors, {
            // Each submitted processor is resolved to its stored entity with find(), so the link
            // points at existing records; an element that is not a DatabaseEntity fails the cast.
            it.changesProcessors.map {
                (it as DatabaseEntity).find() as ChangesProcessor
            }.toMutableList()
        })
    }

    override fun canAccess(): Boolean {
        return loggedInUser.hasPermission(Permission.ADMIN_READ_APP) || loggedInUser.hasPermission(Permission.UPDATE_PROJECT)
    }

    override fun canUpdate(): Boolean {
        return loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
    }

    override fun canUpdateProperty(property: KProperty1<*, *>): Boolean {
        // Changes to changesProcessors pass this check with no permission test, and every other
        // property defers to the inherited canUpdate rather than the ADMIN_UPDATE_APP override
        // above.
        return property.name == "changesProcessors" || super.canUpdate()
    }

    override fun assertAccess() {
        super.assertAccess()
    }

    override fun assertDeleteAccess() {
        super.assertDeleteAccess()
    }

    override fun assertUpdateAccess() {
        super.assertUpdateAccess()
    }

    override fun assertUpdateAccess(property: KProperty1<*, *>) {
        super.assertUpdateAccess(property)
    }

    companion object {
        /**
         * Ignores both the server and the property and looks only at the logged-in user's
         * permissions.
         */
        val securityFilter: (server: VcsServer<*>, property: Any?) -> Boolean = { _, _ ->
            loggedInUser.hasPermission(Permission.ADMIN_READ_APP) || loggedInUser.hasPermission(Permission.UPDATE_PROJECT)
        }
    }
}
