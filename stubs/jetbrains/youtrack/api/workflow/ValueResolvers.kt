// Stand-in for the YouTrack host: builds the resolver of a link property from a getter and the transaction's changes.
package jetbrains.youtrack.api.workflow

import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

class ValueResolverBuilderFactory {
    fun <T : XdEntity> create(type: XdEntityType<T>): ValueResolverBuilder<T> = ValueResolverBuilder(type)
}

class ValueResolverBuilder<T : XdEntity>(private val type: XdEntityType<T>) {
    var typeName: String? = null
    var propertyName: String? = null
    var getter: ((T) -> Sequence<*>)? = null
    var changedDelegate: ((T) -> Boolean)? = null
    var addedLinksGetter: ((T) -> Iterable<XdEntity>)? = null
    var removedLinksGetter: ((T) -> Iterable<XdEntity>)? = null

    @JvmName("withGetter")
    fun setGetter(getter: (T) -> Sequence<*>) { this.getter = getter }
    @JvmName("withChangedDelegate")
    fun setChangedDelegate(changed: (T) -> Boolean) { changedDelegate = changed }
    @JvmName("withAddedLinksGetter")
    fun setAddedLinksGetter(added: (T) -> Iterable<XdEntity>) { addedLinksGetter = added }
    @JvmName("withRemovedLinksGetter")
    fun setRemovedLinksGetter(removed: (T) -> Iterable<XdEntity>) { removedLinksGetter = removed }

    /** The resolver of the link [association] of [typeName]; the names and the getter must be set. */
    fun buildReferencePropertyValueResolver(
        iterableWrapperFactory: IterableWrapperFactory, project: XdProject?, association: AssociationEndMetaData?
    ): PropertyValueResolver {
        val typeName = checkNotNull(typeName) { "The resolver of ${type.entityType} has no type name" }
        val propertyName = checkNotNull(propertyName) { "The resolver of $typeName has no property name" }
        checkNotNull(association) { "$typeName has no link $propertyName" }
        val get = checkNotNull(getter) { "The resolver of $typeName.$propertyName has no getter" }
        val changed = changedDelegate ?: { false }
        val added = addedLinksGetter ?: { emptyList<Any>() }
        val removed = removedLinksGetter ?: { emptyList<Any>() }
        @Suppress("UNCHECKED_CAST")
        return object : PropertyValueResolver {
            override val typeName = typeName
            override val propertyName = propertyName
            override fun getValue(entity: XdEntity) = iterableWrapperFactory.wrap(get(entity as T))
            override fun isChanged(entity: XdEntity) = changed(entity as T)
            override fun getAdded(entity: XdEntity) = iterableWrapperFactory.wrap(added(entity as T).asSequence())
            override fun getRemoved(entity: XdEntity) = iterableWrapperFactory.wrap(removed(entity as T).asSequence())
        }
    }
}
