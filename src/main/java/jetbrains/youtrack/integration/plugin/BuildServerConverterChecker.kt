/*
 * Refuses a custom-field type conversion when the field prototype still serves as the build field
 * of a branch action and the target type does not hold XdBuild values. The refusal is a
 * LogicException carrying a localized message that names the target type and a project.
 */
package jetbrains.youtrack.integration.plugin

import jetbrains.charisma.customfields.complex.common.ConverterCheckers
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.integration.persistence.ci.XdAbstractBranchAction
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class BuildServerConverterChecker : ConverterCheckers.AssertChecker {
    override fun assertCanConvert(prototype: XdCustomFieldPrototype, toType: XdCustomFieldType<*>) {

        // Matches branch actions whose build field is any project field created from this
        // prototype, in any project.
        val actions = XdAbstractBranchAction.query(
                XdAbstractBranchAction::buildField matches (XdProjectCustomField::prototype eq prototype)
        )
        // Conversion is allowed when no action uses the field, or when the target type still
        // stores builds. The message names only the first matching action's project, which may be
        // null.
        if (actions.isNotEmpty()
                && toType.valueType != XdBuild.entityType) {
            throw LogicException(localizer.localizedMsg("TeamcityBundleToStringConverterChecker.cant_convert_field", toType.namePresentation,
                                                        actions.first().buildField?.project?.name))
        }
    }
}
