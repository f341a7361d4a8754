package example

import jetbrains.youtrack.spring.runtime.YouTrackHost
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/**
 * Starts the host stand-in with the plugin, as YouTrack loads it, and the demo integration (its service, REST
 * wrappers and processors resource), plus the given integration classes. Tests and tries start the plugin through it.
 */
fun startPlugin(vararg integrationClasses: Class<*>): AnnotationConfigApplicationContext = YouTrackHost.start(
    DemoVcsService::class.java, DemoChangesProcessorAware::class.java, DemoProjectChangesProcessorsResource::class.java, *integrationClasses
)

/** The names of the beans that the plugin's own classes declare. */
fun AnnotationConfigApplicationContext.pluginBeans(): List<String> = beanDefinitionNames.filter { name ->
    val definition = beanFactory.getBeanDefinition(name)
    val className = definition.beanClassName ?: definition.factoryBeanName?.let { beanFactory.getBeanDefinition(it).beanClassName }
    className?.startsWith(YouTrackHost.PLUGIN_PACKAGE) == true
}
