/*
 * Exposes an issue's VCS changes to workflow scripts as the reference property "vcsChanges" on the
 * issue type. One builder, set up when the service is constructed, supplies the readable value,
 * whether the property changed in the current transaction, and the added and removed links.
 * create() then builds a resolver from that shared builder on each call. The change data comes
 * from vcsWorkflowSupport's transaction summary, narrowed to XdVcsChange items.
 */
package jetbrains.youtrack.integration.workflow

import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.api.workflow.ValueResolverBuilder
import jetbrains.youtrack.api.workflow.ValueResolverBuilderFactory
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.persistence.vcs.vcsChanges
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.getDBName
import org.springframework.stereotype.Service

@Service
class VcsChangesPropertyValueResolverFactory : SpecificPropertyValueResolverFactory {
    private val builder: ValueResolverBuilder<XdIssue>

    init {
        // The builder factory is looked up by bean name, so that bean must be resolvable when this
        // service is constructed.
        builder = (ServiceLocator.getBean("valueResolverBuilderFactory") as ValueResolverBuilderFactory).create(XdIssue).apply {
            typeName = getTypeName()
            propertyName = getPropertyName()
            // Only changes the current user is allowed to see
            setGetter {
                it.vcsChanges.asSequence().filter { change ->
                    security.isAccessible(change)
                }
            }
            setChangedDelegate {
                // A missing summary means the transaction recorded nothing for this issue, so the
                // property reports as unchanged.
                vcsChangesSummary(it)?.hasChanges() ?: false
            }
            // Both link getters fall back to an empty list when there is no summary, so callers
            // never receive null.
            setAddedLinksGetter { vcsChangesSummary(it)?.added ?: emptyList() }
            setRemovedLinksGetter { vcsChangesSummary(it)?.removed ?: emptyList() }
        }
    }

    override fun getTypeName() = XdIssue.entityType

    override fun getPropertyName() = "vcsChanges"

    override fun create(
        iterableWrapperFactory: IterableWrapperFactory,
        project: XdProject?,
        entityMetaData: EntityMetaData,
        propertyName: String
    ): PropertyValueResolver {
        return builder.buildReferencePropertyValueResolver(
            iterableWrapperFactory,
            project,
            entityMetaData.getAssociationEndMetaData(XdIssue::vcsChanges.getDBName())
        )
    }

    // Summary of the current transaction restricted to VCS changes
    private fun vcsChangesSummary(it: XdIssue): VcsChangesSummary<XdVcsChange>? {
        val vcsChangesSummary = vcsWorkflowSupport.summary(it) ?: return null
        val issue = vcsChangesSummary.issue
        // Keeps only XdVcsChange entries, so a summary holding only other item kinds gives empty
        // lists and hasChanges() false.
        val added = vcsChangesSummary.added
            .filterIsInstance<XdVcsChange>()

        val removed = vcsChangesSummary.removed
            .filterIsInstance<XdVcsChange>()
        return VcsChangesSummary(issue, added, removed)
    }
}
