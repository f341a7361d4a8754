// Stand-in for the YouTrack host: the REST documentation model (entities, properties, resources, methods, samples).
package jetbrains.youtrack.gaprest.doc.model

import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1

/** Collects documentation text; doc functions may append to it and/or return a string that is appended. */
class GapDocStringBuilder {
    private val text = StringBuilder()

    fun append(value: Any?): GapDocStringBuilder = apply { text.append(value) }

    override fun toString(): String = text.toString()

    companion object {
        /** The text [fn] makes: what it appends plus what it returns (unless Unit). */
        fun render(fn: GapDocStringBuilder.() -> Any?): String {
            val builder = GapDocStringBuilder()
            val result = builder.fn()
            if (result != null && result !is Unit) builder.append(result)
            return builder.toString().trimIndent().trim()
        }
    }
}

/** A paragraph. */
fun GapDocStringBuilder.p(fn: GapDocStringBuilder.() -> Any?) {
    append("<p>").append(GapDocStringBuilder.render(fn)).append("</p>")
}

/** A chapter with a title. */
fun GapDocStringBuilder.chapter(title: String, fn: GapDocStringBuilder.() -> Any?) {
    append("<chapter title=\"").append(title).append("\">").append(GapDocStringBuilder.render(fn)).append("</chapter>")
}

/** A list; its items are made with [li]. */
fun GapDocStringBuilder.list(fn: GapDocStringBuilder.() -> Any?) {
    append("<list>").append(GapDocStringBuilder.render(fn)).append("</list>")
}

fun GapDocStringBuilder.li(fn: GapDocStringBuilder.() -> Any?) {
    append("<li>").append(GapDocStringBuilder.render(fn)).append("</li>")
}

enum class GQueryParamType { BOOLEAN }

/** A documented property of an entity; [property] may be a compiled reference object (`PropertyReference1Impl`). */
class GapPropertyDocRef<T : Any>(val type: KClass<T>, val property: KProperty1<*, *>) {
    val name: String get() = property.name
    var text: String? = null
        private set
    private var readOnlyFn: (() -> Boolean)? = null

    fun doc(fn: GapDocStringBuilder.() -> Any?) {
        text = GapDocStringBuilder.render(fn)
    }

    fun readOnly(fn: () -> Boolean) {
        readOnlyFn = fn
    }

    /** As declared with [readOnly], else whether the property cannot be set. */
    val isReadOnly: Boolean get() = readOnlyFn?.invoke() ?: (property !is KMutableProperty1<*, *>)
}

/** A documented entity and its properties. */
class GapEntityDocRef<T : Any>(val type: KClass<T>) {
    val name: String get() = type.simpleName ?: type.toString()
    val properties: MutableList<GapPropertyDocRef<T>> = mutableListOf()
    var text: String? = null
        private set

    fun doc(fn: GapDocStringBuilder.() -> Any?) {
        text = GapDocStringBuilder.render(fn)
    }

    fun property(property: KProperty1<T, *>, init: GapPropertyDocRef<T>.() -> Unit = {}): GapPropertyDocRef<T> {
        if (properties.any { it.property == property }) error("Property $property has already been declared.")
        return GapPropertyDocRef(type, property).also { it.init(); properties += it }
    }
}

/** A documented query parameter of a method. */
class GapQueryParamDocRef(val name: String, val type: GQueryParamType) {
    var text: String? = null
        private set

    fun doc(fn: GapDocStringBuilder.() -> Any?) {
        text = GapDocStringBuilder.render(fn)
    }
}

/** A sample request and response; the parts are read when asked for (sample files may be missing). */
class GapSampleCommunication {
    private var uriFn: (() -> String)? = null
    private var requestBodyFn: (() -> String)? = null
    private var responseBodyFn: (() -> String)? = null

    fun uri(fn: () -> String) {
        uriFn = fn
    }

    fun requestBody(fn: () -> String) {
        requestBodyFn = fn
    }

    fun responseBody(fn: () -> String) {
        responseBodyFn = fn
    }

    fun uriText(): String? = uriFn?.invoke()
    fun requestBodyText(): String? = requestBodyFn?.invoke()
    fun responseBodyText(): String? = responseBodyFn?.invoke()
}

/** A documented HTTP method of a resource. */
class GapMethodDocRef(val httpMethod: String, val path: String) {
    var text: String? = null
        private set
    var permissionsText: String? = null
        private set
    /** Path segment name to its description, e.g. "id". */
    val pathSegments: MutableMap<String, String> = linkedMapOf()
    val queryParameters: MutableList<GapQueryParamDocRef> = mutableListOf()
    val samples: MutableList<GapSampleCommunication> = mutableListOf()

    fun doc(fn: GapDocStringBuilder.() -> Any?) {
        text = GapDocStringBuilder.render(fn)
    }

    fun permissions(fn: GapDocStringBuilder.() -> Any?) {
        permissionsText = GapDocStringBuilder.render(fn)
    }

    fun pathSegment(name: String, description: () -> String) {
        pathSegments[name] = description()
    }

    fun queryParameter(name: String, type: GQueryParamType, init: GapQueryParamDocRef.() -> Unit = {}) {
        queryParameters += GapQueryParamDocRef(name, type).also(init)
    }

    fun sample(init: GapSampleCommunication.() -> Unit) {
        samples += GapSampleCommunication().also(init)
    }
}

/** A documented resource (a path) and its methods. */
class GapResourceDocRef(val path: String) {
    var title: String? = null
        private set
    var text: String? = null
        private set
    val methods: MutableList<GapMethodDocRef> = mutableListOf()

    fun title(fn: () -> String) {
        title = fn()
    }

    fun doc(fn: GapDocStringBuilder.() -> Any?) {
        text = GapDocStringBuilder.render(fn)
    }

    fun method(httpMethod: String, path: String = "", init: GapMethodDocRef.() -> Unit): GapMethodDocRef =
        GapMethodDocRef(httpMethod, path).also { it.init(); methods += it }

    fun get(path: String = "", init: GapMethodDocRef.() -> Unit) = method("GET", path, init)
    fun post(path: String = "", init: GapMethodDocRef.() -> Unit) = method("POST", path, init)
    fun delete(path: String = "", init: GapMethodDocRef.() -> Unit) = method("DELETE", path, init)
}

/** A set of documentation: [init] declares the entities and resources when the container is made. */
open class GapDocContainer(init: GapDocContainer.() -> Unit) {
    val entities: MutableList<GapEntityDocRef<*>> = mutableListOf()
    val resources: MutableList<GapResourceDocRef> = mutableListOf()

    init {
        @Suppress("LeakingThis")
        init()
    }

    /** A sample file: beside the container's class, or at the root of the class path. */
    open fun readFile(name: String): String {
        val stream = javaClass.getResourceAsStream(name) ?: javaClass.classLoader?.getResourceAsStream(name)
            ?: throw IllegalStateException("Documentation file $name is not found")
        return stream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    inline fun <reified T : Any> entity(noinline init: GapEntityDocRef<T>.() -> Unit): GapEntityDocRef<T> = entity(T::class, init)

    fun <T : Any> entity(type: KClass<T>, init: GapEntityDocRef<T>.() -> Unit): GapEntityDocRef<T> =
        GapEntityDocRef(type).also { it.init(); entities += it }

    fun resource(path: String, init: GapResourceDocRef.() -> Unit): GapResourceDocRef =
        GapResourceDocRef(path).also { it.init(); resources += it }
}
