// Stand-in for the YouTrack host: custom field prototypes, project fields and issue field values.
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.complex.common.ConverterCheckers
import jetbrains.charisma.customfields.listener.CustomFieldChangeHandler
import jetbrains.charisma.customfields.plugin.FieldTypes
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

/** A field with its type; an issue's values of it are links of the issue named after the field. */
class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldPrototype>("CustomFieldPrototype", TransientStoreContainer) {
        fun findByName(name: String): XdCustomFieldPrototype? = asSequence().firstOrNull { it.name.equals(name, ignoreCase = true) }
    }

    var name by xdRequiredStringProp(unique = true)
    var typeId by xdRequiredStringProp()

    val type: XdCustomFieldType<*> get() = FieldTypes.byId(typeId)

    private val linkName get() = "field:$name"

    fun getValues(issue: XdIssue): List<XdEntity> = issue.entity.getLinks(linkName).map { XdModel.toXd(it) }

    fun setValues(issue: XdIssue, values: Iterable<XdEntity>) {
        issue.entity.deleteLinks(linkName)
        values.forEach { issue.entity.addLink(linkName, it.entity) }
    }

    fun getValue(issue: XdIssue): XdEntity? = getValues(issue).firstOrNull()

    fun setValue(issue: XdIssue, value: XdEntity?) = setValues(issue, listOfNotNull(value))

    /** Converts the field to [toType], as an admin does; the plugins' checks and handlers may refuse. */
    fun changeType(toType: XdCustomFieldType<*>) {
        ServiceLocator.getBeansOfType(ConverterCheckers.AssertChecker::class.java).forEach { it.assertCanConvert(this, toType) }
        ServiceLocator.getBeansOfType(CustomFieldChangeHandler::class.java).forEach { it.assertCanChangeType(this, toType) }
        typeId = toType.id
    }
}

/** A field attached to a project. */
open class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectCustomField>("ProjectCustomField", TransientStoreContainer)

    var project by xdLink1(XdProject)
    var prototype by xdLink1(XdCustomFieldPrototype)

    /** Replaces this field of the project by [to] (the plugins follow it), then removes this one. */
    fun replaceWith(to: XdProjectCustomField) {
        ServiceLocator.getBeansOfType(CustomFieldChangeHandler::class.java).forEach { it.handleReplaceProjectField(this, to) }
        delete()
    }
}

/** The fields attached to the project. */
fun XdProject.getFields(): XdQuery<XdProjectCustomField> = XdProjectCustomField.filter { it.project eq this@getFields }
