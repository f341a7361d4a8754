// Stand-in for the YouTrack host: the REST documentation builder over the plugin's GapDocContainer subclasses.
package jetbrains.youtrack.gaprest.doc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.spring.runtime.YouTrackHost

object RestDocumentation {
    /** The documentation containers, found at start by a scan of the plugin's packages. */
    var containers: List<Class<out GapDocContainer>> = emptyList()
        private set

    fun collect(packages: List<String>) {
        containers = YouTrackHost.findClasses(GapDocContainer::class.java, packages).sortedBy { it.name }
    }

    /** The documentation as text: per container, its entities with their properties, then its resources with their methods. */
    fun build(): String = buildString {
        for (container in containers.map { it.getDeclaredConstructor().newInstance() }) {
            for (entity in container.entities) {
                appendLine("entity ${entity.name}: ${entity.text}")
                for (p in entity.properties) appendLine("  property ${p.name}${if (p.isReadOnly) " (read-only)" else ""}: ${p.text}")
            }
            for (resource in container.resources) {
                appendLine("resource ${resource.path} (${resource.title}): ${resource.text}")
                for (m in resource.methods) {
                    appendLine("  ${m.httpMethod} ${listOf(resource.path, m.path).filter { it.isNotEmpty() }.joinToString("/")}: ${m.text}")
                    appendLine("    permissions: ${m.permissionsText}")
                    m.pathSegments.forEach { (name, text) -> appendLine("    path segment $name: $text") }
                    m.queryParameters.forEach { appendLine("    query parameter ${it.name} (${it.type}): ${it.text}") }
                    for (s in m.samples) {
                        appendLine("    sample: ${m.httpMethod} ${s.uriText()}")
                        s.requestBodyText()?.let { appendLine("      request: ${it.trim()}") }
                        s.responseBodyText()?.let { appendLine("      response: ${it.trim()}") }
                    }
                }
            }
        }
    }
}
