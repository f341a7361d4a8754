/*
 * Defines a persistent, abstract configuration for acting on issues from builds: which build
 * statuses count, which issues are matched, and what command, query, build field and branch
 * specification to use. Before each flush, the string values are trimmed and a non-blank branch
 * specification is validated. A failed validation raises a localized constraint error. New
 * entities start with the GREEN option, and assertMatchesProject checks that a set build field
 * belongs to a given project.
 */
package jetbrains.youtrack.integration.persistence.ci

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.getFields
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.integration.Localization
import jetbrains.youtrack.integration.service.vcs.BranchSpec

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.contains
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

abstract class XdAbstractBranchAction(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractBranchAction>("AbstractBranchAction", TransientStoreContainer)

    /**
     * Decides which build statuses pass; it is a required link and is set to GREEN when the entity
     * is created.
     */
    var buildProcessingOption by xdLink1(XdBuildProcessingOption)

    // match
    var processMatchingIssues by xdBooleanProp()
    var processRelatedIssues by xdBooleanProp()
    var relatedIssuesQueryFilter by xdStringProp()

    // invoke
    var addEachBuild by xdBooleanProp()
    var command by xdStringProp(trimmed = true)
    var query by xdStringProp(trimmed = true)
    var buildField by xdLink0_1(XdBundleProjectCustomField, onDelete = OnDeletePolicy.CLEAR)
    var branchSpecification by xdStringProp()

    override fun beforeFlush() {
        /**
         * relatedIssuesQueryFilter and branchSpecification have no trimmed flag on their
         * delegates, so this is the step that trims them.
         */
        query = query?.trim()
        command = command?.trim()
        relatedIssuesQueryFilter = relatedIssuesQueryFilter?.trim()
        branchSpecification = branchSpecification?.trim()
        if (branchSpecification != null && branchSpecification!!.isNotBlank()) {
            // check returns a collection of Booleans, and any false rejects the whole
            // specification; for example, [true, false] throws.
            if (!BranchSpec.check(branchSpecification).all { it }) {
                throw ConstraintsValidationException(
                    UserConstraintValidationException(
                        Localization.invalidBranchSpecification(),
                        entity
                    )
                )
            }
        }
    }

    // Runs only when a new entity is created
    override fun constructor() {
        // Because GREEN accepts only SUCCESSFUL, a new action processes only successful builds
        // until the option is changed.
        buildProcessingOption = XdBuildProcessingOption.GREEN
    }

    fun assertMatchesProject(project: XdProject) {
        buildField?.let {
            // A null buildField skips this check, so only a field that is set and missing from the
            // project's fields fails.
            if (!project.getFields().contains(it)) {
                throw ConstraintsValidationException(
                    UserConstraintValidationException(
                        localizer.localizedMsg("XdActionGroup.bad_build_field"),
                        entity
                    )
                )
            }
        }
    }

    fun getNeedRedBuilds(): Boolean {
        // Both ALL_BUILDS and WITHOUT_CANCELLED accept FAILED, so this is true whenever failed
        // builds should be processed.
        return buildProcessingOption != XdBuildProcessingOption.GREEN
    }
}
