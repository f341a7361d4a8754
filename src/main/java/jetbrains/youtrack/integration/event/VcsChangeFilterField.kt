/*
 * Declares the VcsChange query field with a single alias, using the field name as its
 * presentation. It reports multiple values, an ordinal of -1 and no tree keys.
 */
package jetbrains.youtrack.integration.event

import jetbrains.charisma.keyword.BaseField
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.parser.api.PrefixIterableKey

class VcsChangeFilterField : BaseField() {
    companion object {
        const val FIELD_NAME = "VcsChange"
    }

    /**
     * A single alias at position 0 with FieldAlias.NONE as its extra value.
     */
    private val _aliases = listOf(
            FieldAlias(
                    0,
                    VcsChangeFilterField.FIELD_NAME,
                    FieldAlias.NONE
            )
    )

    override val aliases: Iterable<FieldAlias>
        get() = _aliases

    override fun getTreeKeys(ctx: IContext): Iterable<PrefixIterableKey<*>> {
        return emptyList()
    }

    override val isMultivalue: Boolean
        get() = true

    override fun getOrdinal(): Int {
        return -1
    }

    override fun getPresentation(): String {
        return VcsChangeFilterField.FIELD_NAME
    }

}
