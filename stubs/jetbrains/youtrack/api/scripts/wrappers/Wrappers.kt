// Stand-in for the YouTrack host: how workflow scripts read properties of entities (resolvers and their factories).
package jetbrains.youtrack.api.scripts.wrappers

import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity

/** Wraps the values of a many-valued property as a script sees them. */
class IterableWrapperFactory {
    fun wrap(values: Sequence<*>): List<Any?> = values.toList()
}

/** The value of one property of entities of one type, and how the current transaction changed it. */
interface PropertyValueResolver {
    val typeName: String
    val propertyName: String
    fun getValue(entity: XdEntity): List<Any?>
    fun isChanged(entity: XdEntity): Boolean
    fun getAdded(entity: XdEntity): List<Any?>
    fun getRemoved(entity: XdEntity): List<Any?>
}

/** Makes the resolver of a property the plugin computes itself ([getTypeName].[getPropertyName]). */
interface SpecificPropertyValueResolverFactory {
    fun getTypeName(): String
    fun getPropertyName(): String
    fun create(iterableWrapperFactory: IterableWrapperFactory, project: XdProject?, entityMetaData: EntityMetaData, propertyName: String): PropertyValueResolver
}
