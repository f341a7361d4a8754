// Stand-in for the YouTrack host: the JAX-RS runtime part that javax.ws.rs exceptions need (responses with a status).
package jetbrains.gap.resource

import java.net.URI
import java.util.Date
import java.util.Locale
import javax.ws.rs.core.Application
import javax.ws.rs.core.CacheControl
import javax.ws.rs.core.EntityTag
import javax.ws.rs.core.GenericType
import javax.ws.rs.core.Link
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedHashMap
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.core.NewCookie
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder
import javax.ws.rs.core.Variant
import javax.ws.rs.ext.RuntimeDelegate

/**
 * The host runs in a JAX-RS container; here only responses with a status and an entity exist, enough for
 * WebApplicationException and its subclasses. Installed when no other JAX-RS runtime is on the class path.
 */
object PlainJaxRsRuntime : RuntimeDelegate() {
    @Volatile
    private var installed = false

    fun install() {
        if (installed) return
        synchronized(this) {
            if (installed) return
            val present = try {
                getInstance(); true
            } catch (e: RuntimeException) {
                false
            }
            if (!present) setInstance(this)
            installed = true
        }
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException("Not available in the host stand-in")

    override fun createResponseBuilder(): Response.ResponseBuilder = PlainResponseBuilder()
    override fun createUriBuilder(): UriBuilder = unsupported()
    override fun createVariantListBuilder(): Variant.VariantListBuilder = unsupported()
    override fun <T : Any?> createEndpoint(application: Application?, endpointType: Class<T>?): T = unsupported()
    override fun <T : Any?> createHeaderDelegate(type: Class<T>?): HeaderDelegate<T> = unsupported()
    override fun createLinkBuilder(): Link.Builder = unsupported()

    private class PlainResponse(private val code: Int, private val reason: String?, private val body: Any?) : Response() {
        override fun getStatus(): Int = code
        override fun getStatusInfo(): StatusType = Status.fromStatusCode(code) ?: object : StatusType {
            override fun getStatusCode() = code
            override fun getFamily() = Status.Family.familyOf(code)
            override fun getReasonPhrase() = reason.orEmpty()
        }
        override fun getEntity(): Any? = body
        override fun <T : Any?> readEntity(entityType: Class<T>?): T = unsupported()
        override fun <T : Any?> readEntity(entityType: GenericType<T>?): T = unsupported()
        override fun <T : Any?> readEntity(entityType: Class<T>?, annotations: Array<out Annotation>?): T = unsupported()
        override fun <T : Any?> readEntity(entityType: GenericType<T>?, annotations: Array<out Annotation>?): T = unsupported()
        override fun hasEntity(): Boolean = body != null
        override fun bufferEntity(): Boolean = false
        override fun close() {}
        override fun getMediaType(): MediaType? = null
        override fun getLanguage(): Locale? = null
        override fun getLength(): Int = -1
        override fun getAllowedMethods(): Set<String> = emptySet()
        override fun getCookies(): Map<String, NewCookie> = emptyMap()
        override fun getEntityTag(): EntityTag? = null
        override fun getDate(): Date? = null
        override fun getLastModified(): Date? = null
        override fun getLocation(): URI? = null
        override fun getLinks(): Set<Link> = emptySet()
        override fun hasLink(relation: String?): Boolean = false
        override fun getLink(relation: String?): Link? = null
        override fun getLinkBuilder(relation: String?): Link.Builder? = null
        override fun getMetadata(): MultivaluedMap<String, Any> = MultivaluedHashMap()
        override fun getStringHeaders(): MultivaluedMap<String, String> = MultivaluedHashMap()
        override fun getHeaderString(name: String?): String? = null
    }

    private class PlainResponseBuilder : Response.ResponseBuilder() {
        private var code = 200
        private var reason: String? = null
        private var body: Any? = null

        override fun build(): Response = PlainResponse(code, reason, body)
        override fun clone(): Response.ResponseBuilder = PlainResponseBuilder().also { it.code = code; it.reason = reason; it.body = body }
        override fun status(status: Int): Response.ResponseBuilder = apply { code = status }
        override fun status(status: Int, reasonPhrase: String?): Response.ResponseBuilder = apply { code = status; reason = reasonPhrase }
        override fun entity(entity: Any?): Response.ResponseBuilder = apply { body = entity }
        override fun entity(entity: Any?, annotations: Array<out Annotation>?): Response.ResponseBuilder = apply { body = entity }
        override fun allow(vararg methods: String?): Response.ResponseBuilder = this
        override fun allow(methods: MutableSet<String>?): Response.ResponseBuilder = this
        override fun cacheControl(cacheControl: CacheControl?): Response.ResponseBuilder = this
        override fun encoding(encoding: String?): Response.ResponseBuilder = this
        override fun header(name: String?, value: Any?): Response.ResponseBuilder = this
        override fun replaceAll(headers: MultivaluedMap<String, Any>?): Response.ResponseBuilder = this
        override fun language(language: String?): Response.ResponseBuilder = this
        override fun language(language: Locale?): Response.ResponseBuilder = this
        override fun type(type: MediaType?): Response.ResponseBuilder = this
        override fun type(type: String?): Response.ResponseBuilder = this
        override fun variant(variant: Variant?): Response.ResponseBuilder = this
        override fun contentLocation(location: URI?): Response.ResponseBuilder = this
        override fun cookie(vararg cookies: NewCookie?): Response.ResponseBuilder = this
        override fun expires(expires: Date?): Response.ResponseBuilder = this
        override fun lastModified(lastModified: Date?): Response.ResponseBuilder = this
        override fun location(location: URI?): Response.ResponseBuilder = this
        override fun tag(tag: EntityTag?): Response.ResponseBuilder = this
        override fun tag(tag: String?): Response.ResponseBuilder = this
        override fun variants(vararg variants: Variant?): Response.ResponseBuilder = this
        override fun variants(variants: MutableList<Variant>?): Response.ResponseBuilder = this
        override fun links(vararg links: Link?): Response.ResponseBuilder = this
        override fun link(uri: URI?, rel: String?): Response.ResponseBuilder = this
        override fun link(uri: String?, rel: String?): Response.ResponseBuilder = this
    }
}
