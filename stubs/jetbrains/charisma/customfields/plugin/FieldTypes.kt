// Stand-in for the YouTrack host: custom field types (string, build, version, single and multi) and the build link decorators.
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.youtrack.spring.runtime.ServiceLocator

/** A field type: [valueType] is the entity type name of its values ("string" for text). */
open class CustomFieldType<V, F>(val id: String, val valueType: String, val isMultiValue: Boolean) {
    val namePresentation: String get() = id
    override fun toString() = id
}

class XdCustomFieldType<V>(id: String, valueType: String, isMultiValue: Boolean) :
    CustomFieldType<V, XdProjectCustomField>(id, valueType, isMultiValue)

/** The field types the host knows. */
object FieldTypes {
    val string = XdCustomFieldType<String>("string", "string", false)
    val singleBuild = XdCustomFieldType<XdBuild>("build[1]", XdBuild.entityType, false)
    val multiBuild = XdCustomFieldType<XdBuild>("build[*]", XdBuild.entityType, true)
    val singleVersion = XdCustomFieldType<XdProjectVersion>("version[1]", XdProjectVersion.entityType, false)
    val multiVersion = XdCustomFieldType<XdProjectVersion>("version[*]", XdProjectVersion.entityType, true)
    val all = listOf(string, singleBuild, multiBuild, singleVersion, multiVersion)

    fun byId(id: String): XdCustomFieldType<*> = all.first { it.id == id }
}

/** The link of a build to the server that made it, as the build decorators give it. */
class BuildMeta(val href: String, val integrationType: String)

interface BuildDecorator {
    fun getBuildLink(build: XdBuild): BuildMeta?
}

/** The link the host shows for a build: the first one a decorator bean gives. */
val XdBuild.link: BuildMeta?
    get() = ServiceLocator.getBeansOfType(BuildDecorator::class.java).firstNotNullOfOrNull { it.getBuildLink(this) }
