// Stand-in for the YouTrack host: fields of the search and command language, and their names.
package jetbrains.youtrack.api.parser

import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.parser.api.PrefixIterableKey

interface IField<T> {
    /** The names the field is known by. */
    val aliases: Iterable<FieldAlias>
    val isMultivalue: Boolean
    fun getTreeKeys(ctx: IContext): Iterable<PrefixIterableKey<*>>
    fun getOrdinal(): Int
    fun getPresentation(): String
}

/** A name of a field, with its priority and the kind of prefix it needs. */
class FieldAlias(val priority: Int, val name: String, val prefix: Int) {
    companion object {
        /** The name is used as it is. */
        const val NONE = 0
    }
}
