// Stand-in for the YouTrack host: the base of the fields the host's search language knows.
package jetbrains.charisma.keyword

import jetbrains.youtrack.api.parser.IField

abstract class BaseField : IField<Any?> {
    override val isMultivalue: Boolean get() = false
    override fun toString() = getPresentation()
}
