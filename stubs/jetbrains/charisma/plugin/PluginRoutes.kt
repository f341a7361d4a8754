// Stand-in for the YouTrack host: the REST routes to plugin resources, project plugins and single entities.
package jetbrains.charisma.plugin

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.ProjectPluginExtension
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.gap.resource.components.impl.entity.gapRequest
import jetbrains.gap.resource.toMap
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.core.ResolvableType
import javax.ws.rs.NotFoundException
import kotlin.reflect.KProperty1

/** `/api/<items>/{id}/<path>`: the resource a plugin serves at [path] under [item] (a project or an issue). */
@Suppress("UNCHECKED_CAST")
fun <T : Entity> pluginResource(item: Entity, path: String): RootEntitySequenceResource<T> {
    val resource = ServiceLocator.getBeansOfType(PluginResource::class.java).firstOrNull {
        it.path == path && ResolvableType.forClass(it.javaClass).`as`(PluginResource::class.java).getGeneric(0).resolve()?.isInstance(item) == true
    } ?: throw NotFoundException("No resource $path under ${item.javaClass.simpleName}")
    return (resource as PluginResource<Entity>).invoke(item) as RootEntitySequenceResource<T>
}

/** `GET /api/admin/projects/{id}?fields=plugins(<name>(fields))`: the project plugin named [name], as sent. */
fun projectPlugin(project: Project, name: String, vararg fields: String): Map<String, Any?> = gapRequest {
    found(project)
    val extension = ServiceLocator.getBeansOfType(ProjectPluginExtension::class.java).firstOrNull { it.getName() == name }
        ?: throw NotFoundException("No project plugin $name")
    (extension.get(project) as Entity).toMap(*fields)
}

/** `GET` of one entity: its fields as sent; 404 unless the user can access it. */
fun restRead(entity: Entity, vararg fields: String): Map<String, Any?> = gapRequest { found(entity).toMap(*fields) }

/** `POST` to one entity: updates it from [payload] (each sent property checked by the entity's update rules). */
fun <T : Entity> restUpdate(entity: T, payload: T): Map<String, Any?> = gapRequest {
    found(entity).updateFrom(payload)
    entity.toMap()
}

/** `DELETE /<owner>/<children>/{id}`: deletes the element of the owner's child collection [children]. */
fun <O : Entity, T : Entity> restDeleteChild(owner: O, children: KProperty1<O, Collection<T>>, id: String): Unit = gapRequest {
    val element = children.get(found(owner)).firstOrNull { it.id == id && it.canAccess() } ?: throw NotFoundException("No element $id")
    element.assertDeleteAccess()
    element.delete()
}

private fun <E : Entity> found(entity: E): E {
    if (!entity.canAccess()) throw NotFoundException("No ${entity.javaClass.simpleName} ${entity.id}")
    return entity
}
