// Stand-in for the YouTrack host: the group keywords of the State field (the host speaks English only).
package jetbrains.charisma.customfields.complex.state.parser

import java.util.Locale

object GroupStateFieldValue {
    const val RESOLVED = "Resolved"
    const val UNRESOLVED = "Unresolved"

    /** The keyword that matches the resolved issues in queries. */
    @Suppress("UNUSED_PARAMETER")
    fun getResolvedInLocale(locale: Locale): String = RESOLVED
}
