/*
 * Keeps custom field changes consistent with branch actions that reference a project field through
 * buildField. Before a field prototype changes type, it rejects any target type whose values are
 * neither builds nor project versions, if branch actions use that field. When one bundle project
 * field replaces another, it moves those actions over to the new field.
 */
package jetbrains.youtrack.integration.plugin

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.plugin.CustomFieldType
import jetbrains.charisma.customfields.listener.CustomFieldChangeHandler
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.integration.persistence.ci.XdAbstractBranchAction
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
open class BuildServerFieldChangeHandler : CustomFieldChangeHandler {

    /**
     * Checks if this field is used in some branch actions.
     */
    override fun assertCanChangeType(field: XdCustomFieldPrototype, targetType: CustomFieldType<*, *>) {
        // Finds actions whose buildField is any project field based on this prototype, across all
        // projects.
        val existingBranchActions = XdAbstractBranchAction.query(
                XdAbstractBranchAction::buildField.matches(XdProjectCustomField::prototype eq field)
        )

        if (existingBranchActions.isNotEmpty()) {
            // Target types whose values are builds or project versions pass without error.
            if (targetType.valueType == XdBuild.entityType || targetType.valueType == XdProjectVersion.entityType) {
                return
            }

            // The message names the target type and the project of the first matching action's
            // field; that project name can be null.
            throw LogicException(localizer.localizedMsg("TeamcityBundleToStringConverterChecker.cant_convert_field", targetType.namePresentation, existingBranchActions.first().buildField?.project?.name))
        }

    }

    override fun handleReplaceProjectField(from: XdProjectCustomField, to: XdProjectCustomField) {
        if (from is XdBundleProjectCustomField && to is XdBundleProjectCustomField) {
            for (action in XdAbstractBranchAction.query(XdAbstractBranchAction::buildField.eq(from)).asIterable()) {
                action.buildField = to
            }
        }
    }
}
