// Stand-in for the YouTrack host: the markup renderer, as a plain one (text kept as is, or HTML-escaped).
package jetbrains.youtrack.api.service

import jetbrains.youtrack.core.persistent.XdTextContainer

class MarkupRenderBuilder {
    var html: Boolean = true
        private set

    /** The entity the text belongs to (for links in the text); not used by this renderer. */
    @Suppress("UNUSED_PARAMETER")
    fun contextTextContainer(container: XdTextContainer?): MarkupRenderBuilder = this

    /** Render plain text rather than HTML. */
    fun noHtml(): MarkupRenderBuilder = apply { html = false }

    /** The text as is without HTML, else HTML-escaped; null gives "". */
    fun render(text: String?): String {
        val source = text ?: return ""
        if (!html) return source
        return buildString {
            for (c in source) when (c) {
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '&' -> append("&amp;")
                '"' -> append("&quot;")
                '\'' -> append("&#39;")
                else -> append(c)
            }
        }
    }
}

object MarkupRenderFactory {
    fun createBuilder(): MarkupRenderBuilder = MarkupRenderBuilder()
}

val markupRenderFactory: MarkupRenderFactory get() = MarkupRenderFactory
