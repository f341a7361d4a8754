// Stand-in for the YouTrack host: the localizer, over the plugin's English message bundle.
package jetbrains.youtrack.core.l10n

import jetbrains.youtrack.spring.runtime.ServiceLocator
import java.util.Locale
import java.util.Properties

class Localizer {
    val locale: Locale = Locale.ENGLISH
    val serverLocale: Locale = Locale.ENGLISH

    private val messages = Properties().apply {
        Localizer::class.java.getResourceAsStream(BUNDLE)?.reader(Charsets.UTF_8)?.use { load(it) }
    }

    /** The message for [key] with its `{...}` placeholders filled by [args] in order; the key itself if unknown. */
    fun localizedMsg(key: String, vararg args: Any?): String {
        val pattern = messages.getProperty(key) ?: return key
        var next = 0
        return PLACEHOLDER.replace(pattern) { match ->
            val index = match.groupValues[1].toIntOrNull() ?: next
            next = index + 1
            if (index < args.size) args[index].toString() else match.value
        }
    }

    companion object {
        const val BUNDLE = "/jetbrains/youtrack/integration/messages.properties"
        private val PLACEHOLDER = Regex("\\{([^}]*)}")
    }
}

val localizer: Localizer get() = ServiceLocator.getBean("localizer") as Localizer

/** A message key with its arguments, localized when shown. */
class LocalizationObject(val key: String, vararg val args: Any?) {
    override fun toString() = localizer.localizedMsg(key, *args)
}
