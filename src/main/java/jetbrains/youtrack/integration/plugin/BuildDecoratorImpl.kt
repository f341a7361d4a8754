/*
 * Resolves a link and integration type for a build. It takes the build's VCS server and matches
 * the server's persistent entity type to a registered VCS service. It then asks that service's URL
 * provider for the build href. The result is null for a missing or disabled server, an unknown
 * type, or a provider that is not a BuildUrlProvider.
 */
package jetbrains.youtrack.integration.plugin

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.plugin.BuildDecorator
import jetbrains.charisma.customfields.plugin.BuildMeta
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.integration.persistence.server
import jetbrains.youtrack.integration.service.BuildUrlProvider
import jetbrains.youtrack.integration.service.VcsService
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import org.springframework.stereotype.Service

@Service("buildDecorator")
class BuildDecoratorImpl(providers: List<Pair<XdEntityType<out XdVcsServer>, VcsService<*>>>) : BuildDecorator {

    /**
     * Built once from the injected pairs; with duplicate keys, the later pair wins because
     * hashMapOf puts entries in order.
     */
    private val mappings: Map<XdEntityType<XdVcsServer>, VcsService<*>> = hashMapOf(*providers.toTypedArray())

    override fun getBuildLink(build: XdBuild): BuildMeta? {
        val server = build.server ?: return null
        if (!server.isEnabled) {
            return null
        }
        val modelType = XdModel[server.entity.type]?.entityType as? XdEntityType<*>
                ?: return null
        val service = mappings[modelType]
        val urlProvider = service?.urlProvider as? BuildUrlProvider
                ?: return null
        return BuildMeta(urlProvider.buildHref(server, build), service.integrationType)
    }

}
