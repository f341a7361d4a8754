/*
 * Exposes an issue's pullRequests association to workflow scripts as a reference property
 * resolver. One ValueResolverBuilder is set up when the service is constructed and supplies the
 * visible value, the change flag and the added and removed links. Each create() call only binds
 * that builder to the caller's wrapper factory, project and the association end looked up by the
 * DB name of XdIssue::pullRequests.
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
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.pullRequests
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.getDBName
import org.springframework.stereotype.Service

@Service
class PullRequestValueResolverFactory : SpecificPropertyValueResolverFactory {
    override fun getTypeName(): String = XdIssue.entityType

    override fun getPropertyName(): String = "pullRequests"

    /**
     * The builder factory is looked up by bean name during construction, so that bean must already
     * be resolvable when this service is created.
     */
    private val builder: ValueResolverBuilder<XdIssue> = (ServiceLocator.getBean("valueResolverBuilderFactory") as ValueResolverBuilderFactory)
        .create(XdIssue).apply {
            typeName = getTypeName()
            propertyName = getPropertyName()
            // Reading the property gives a lazy sequence, filtered by canAccess for the current
            // logged-in user, so pull requests that user cannot access are left out.
            getter = { issue ->
                issue.pullRequests.asSequence().filter { it.canAccess(loggedInUser) }
            }
            // All three change hooks rebuild the filtered summary on each call. When the issue has
            // no summary, they report no change and empty added and removed lists instead of null.
            changedDelegate = { touchedPullRequests(it)?.hasChanges() ?: false }
            addedLinksGetter = { touchedPullRequests(it)?.added ?: emptyList<Nothing>() }
            removedLinksGetter = { touchedPullRequests(it)?.removed ?: emptyList<Nothing>() }
        }

    override fun create(
        iterableWrapperFactory: IterableWrapperFactory,
        project: XdProject?, entityMetaData:
        EntityMetaData,
        propertyName: String
    ): PropertyValueResolver = builder.buildReferencePropertyValueResolver(
        iterableWrapperFactory, project,
        entityMetaData.getAssociationEndMetaData(XdIssue::pullRequests.getDBName())
    )

    // Narrows the issue's VCS change summary down to pull requests only
    private fun touchedPullRequests(issue: XdIssue): VcsChangesSummary<XdPullRequest>? = vcsWorkflowSupport.summary(issue)?.let { summary ->
        VcsChangesSummary(
            summary.issue,
            summary.added.filterIsInstance<XdPullRequest>(),
            summary.removed.filterIsInstance<XdPullRequest>()
        )
    }
}
