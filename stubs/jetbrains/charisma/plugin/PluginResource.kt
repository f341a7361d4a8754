// Stand-in for the YouTrack host: a resource a plugin adds under an entity (e.g. /issues/{id}/<path>).
package jetbrains.charisma.plugin

interface PluginResource<T> {
    val path: String

    /** The resource for [item], e.g. a RootEntitySequenceResource. */
    operator fun invoke(item: T): Any
}
