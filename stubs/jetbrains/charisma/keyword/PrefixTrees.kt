// Stand-in for the YouTrack host: the keyword trees that commands and search complete values from.
package jetbrains.charisma.keyword

import kotlinx.dnq.XdEntity

/** The host installs a value in the trees once it is stored: created and flushed, and not removed. */
object PrefixTrees {
    fun isInstalled(value: XdEntity): Boolean = !value.isNew && !value.isRemoved
}

val prefixTrees: PrefixTrees get() = PrefixTrees
