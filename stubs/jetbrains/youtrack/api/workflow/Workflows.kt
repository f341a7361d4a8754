// Stand-in for the YouTrack host: the rule engine. On-change rules run at flush, unless the engine is disabled, for
// each changed issue and each issue the plugin's transaction analyzers name; they read properties through resolvers.
package jetbrains.youtrack.api.workflow

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.application.RuleEngine
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.api.workflow.configuration.TransactionChangesAnalyzer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdFlush
import kotlinx.dnq.XdPropertyKind
import kotlinx.dnq.XdPropertyRegistry
import org.springframework.context.ApplicationContext
import java.util.concurrent.CopyOnWriteArrayList

/** An issue as an on-change rule sees it: its properties by name, and how the transaction changed them. */
class WorkflowIssue(val issue: XdIssue, private val resolvers: Map<String, PropertyValueResolver>) {
    private fun resolver(property: String) = resolvers["${XdIssue.entityType}.$property"] ?: throw IllegalArgumentException("No property $property")
    operator fun get(property: String): List<Any?> = resolver(property).getValue(issue)
    fun isChanged(property: String): Boolean = resolver(property).isChanged(issue)
    fun added(property: String): List<Any?> = resolver(property).getAdded(issue)
    fun removed(property: String): List<Any?> = resolver(property).getRemoved(issue)
}

/** The links of an entity type, as the model declares them. */
class ModelMetaData(private val xdType: XdEntityType<*>) : EntityMetaData {
    override val type: String get() = xdType.entityType
    override fun getAssociationEndMetaData(name: String): AssociationEndMetaData? =
        XdPropertyRegistry.meta(xdType.entityClass, name)?.takeIf { it.kind == XdPropertyKind.LINK_ONE || it.kind == XdPropertyKind.LINK_MANY }
            ?.let { object : AssociationEndMetaData { override val name = name } }
}

object Workflows {
    private val rules = CopyOnWriteArrayList<(WorkflowIssue) -> Unit>()
    private var factories: List<SpecificPropertyValueResolverFactory> = emptyList()
    private var analyzers: List<TransactionChangesAnalyzer> = emptyList()

    /** Adds an on-change rule (until [remove]). */
    fun add(rule: (WorkflowIssue) -> Unit) = rules.add(rule)
    fun remove(rule: (WorkflowIssue) -> Unit) = rules.remove(rule)

    fun start(context: ApplicationContext) {
        factories = context.getBeansOfType(SpecificPropertyValueResolverFactory::class.java).values.toList()
        analyzers = context.getBeansOfType(TransactionChangesAnalyzer::class.java).values.toList()
        XdFlush.beforeConstraints += ::run
    }

    private fun run(session: TransientStoreSession) {
        if (rules.isEmpty() || (ServiceLocator.getBean("ruleEngine") as RuleEngine).isDisabled()) return
        val issues = LinkedHashSet<XdIssue>()
        for (change in session.getTransientChanges()) {
            if (change.transientEntity.type == XdIssue.entityType && change.changeType != EntityChangeType.REMOVE) issues += XdIssue.wrap(change.transientEntity)
            analyzers.filter { it.isApplicableTo(change) }.forEach { analyzer -> issues += analyzer.getAffectedEntities(change).filterIsInstance<XdIssue>() }
        }
        for (issue in issues) {
            val resolvers = factories.filter { it.getTypeName() == XdIssue.entityType }
                .map { it.create(IterableWrapperFactory(), issue.project, ModelMetaData(XdIssue), it.getPropertyName()) }
                .associateBy { "${it.typeName}.${it.propertyName}" }
            val workflowIssue = WorkflowIssue(issue, resolvers)
            rules.forEach { it(workflowIssue) }
        }
    }
}
