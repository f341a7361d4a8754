// Stand-in for the YouTrack host: a field value as the query and command language knows it.
package jetbrains.charisma.parser.filter

/** A value of a field; a null [field] stands for the field's whole tree. */
open class BaseFieldValue<T>(val field: T?)
