// Stand-in for the YouTrack host: starts one Spring context with the host's own beans and the plugin's scanned package.
package jetbrains.youtrack.spring.runtime

import jetbrains.charisma.persistent.MentionedInProviders
import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import jetbrains.youtrack.api.application.RuleEngine
import jetbrains.youtrack.api.buildservers.BuildServerHostBeans
import jetbrains.youtrack.api.notifications.NotificationHostBeans
import jetbrains.youtrack.api.notifications.notificationService
import jetbrains.youtrack.api.ring.HubUuidResolver
import jetbrains.youtrack.api.statistics.StatisticsService
import jetbrains.youtrack.api.time.SystemTimeService
import jetbrains.youtrack.core.configuration.CentralManager
import jetbrains.youtrack.core.l10n.Localizer
import jetbrains.youtrack.core.security.PrincipalManager
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.doc.RestDocumentation
import kotlinx.dnq.XdModel
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition
import org.springframework.beans.factory.annotation.InitDestroyAnnotationBeanPostProcessor
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AssignableTypeFilter
import kotlinx.dnq.XdModelPlugin
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class HostBeans {
    @Bean("statService") open fun statService() = StatisticsService()
    @Bean open fun localizer() = Localizer()
    @Bean open fun principalManager() = PrincipalManager()
    @Bean open fun ruleEngine() = RuleEngine()
    @Bean open fun systemTimeService() = SystemTimeService()
    @Bean open fun centralManager() = CentralManager()
    @Bean open fun hubUuidResolver() = HubUuidResolver()
    @Bean open fun transientChangesMultiplexer() = TransientChangesMultiplexer()
    @Bean open fun valueResolverBuilderFactory() = jetbrains.youtrack.api.workflow.ValueResolverBuilderFactory()
}

object YouTrackHost {
    const val PLUGIN_PACKAGE = "jetbrains.youtrack.integration"
    private const val HOST_PACKAGE = "jetbrains.youtrack"

    /**
     * Starts the host with the plugin in [PLUGIN_PACKAGE] and the given integration classes (Spring components):
     * registers the entity types of the host, the plugin and the integrations, then creates the beans.
     */
    fun start(vararg integrationClasses: Class<*>): AnnotationConfigApplicationContext {
        XdModel.scanJavaClasspath(HOST_PACKAGE, "jetbrains.charisma", *integrationClasses.map { it.packageName }.distinct().toTypedArray())
        val context = AnnotationConfigApplicationContext()
        ServiceLocator.context = context
        context.register(HostBeans::class.java, NotificationHostBeans::class.java, BuildServerHostBeans::class.java)
        // YouTrack's Spring calls the beans' javax.annotation.PostConstruct methods (Spring 7 itself knows jakarta's only)
        context.beanFactory.addBeanPostProcessor(InitDestroyAnnotationBeanPostProcessor().apply { setInitAnnotationType(javax.annotation.PostConstruct::class.java) })
        if (integrationClasses.isNotEmpty()) context.register(*integrationClasses)
        context.scan(PLUGIN_PACKAGE)
        context.refresh()
        XdModel.initEnumConstants()
        XdModel.withPlugins(*context.getBeansOfType(XdModelPlugin::class.java).values.toTypedArray())
        notificationService.collect(context)
        jetbrains.youtrack.event.persistent.startEventsAndWorkflows(context)
        val packages = listOf(PLUGIN_PACKAGE) + integrationClasses.map { it.packageName }.distinct()
        findClasses(DatabaseEntity::class.java, packages).forEach { XodusDatabase.register(it) }
        RestDocumentation.collect(packages)
        MentionedInProviders.load(packages)
        runRefactorings(context)
        return context
    }

    /** Runs the plugin's refactorings not yet applied to the store, as at start-up. */
    fun runRefactorings(context: ApplicationContext) = jetbrains.youtrack.refactoring.runRefactorings(context)

    /** The concrete classes of the given type in the packages, found by a scan as the host finds them. */
    fun <T> findClasses(type: Class<T>, packages: List<String>): List<Class<out T>> {
        val scanner = object : ClassPathScanningCandidateComponentProvider(false) {
            override fun isCandidateComponent(beanDefinition: AnnotatedBeanDefinition) =
                beanDefinition.metadata.isConcrete && beanDefinition.metadata.isIndependent
        }
        scanner.addIncludeFilter(AssignableTypeFilter(type))
        return packages.flatMap { scanner.findCandidateComponents(it) }.map { Class.forName(it.beanClassName).asSubclass(type) }
    }
}
