// Stand-in for the YouTrack host: a key of the search-completion tree.
package jetbrains.youtrack.parser.api

interface PrefixIterableKey<T> {
    val key: String
    val value: T
}
