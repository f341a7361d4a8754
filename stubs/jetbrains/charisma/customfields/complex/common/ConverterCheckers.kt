// Stand-in for the YouTrack host: checks run before a custom field is converted to another type.
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.plugin.XdCustomFieldType

object ConverterCheckers {
    interface AssertChecker {
        /** Throws to refuse converting [prototype] to [toType]. */
        fun assertCanConvert(prototype: XdCustomFieldPrototype, toType: XdCustomFieldType<*>)
    }
}
