// Stand-in for the YouTrack host: the plugins' hooks on custom field type changes and project field replacement.
package jetbrains.charisma.customfields.listener

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.plugin.CustomFieldType

interface CustomFieldChangeHandler {
    /** Throws to refuse changing the type of [field] to [targetType]. */
    fun assertCanChangeType(field: XdCustomFieldPrototype, targetType: CustomFieldType<*, *>)

    fun handleReplaceProjectField(from: XdProjectCustomField, to: XdProjectCustomField)
}
