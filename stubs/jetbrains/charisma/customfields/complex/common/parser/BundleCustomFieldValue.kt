// Stand-in for the YouTrack host: bundle elements as keywords, and the keys of their trees.
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.keyword.PrefixTrees
import jetbrains.charisma.parser.filter.BaseFieldValue
import jetbrains.youtrack.parser.api.PrefixIterableKey
import kotlinx.dnq.XdEntityType

/** The key of the tree of the elements of [elementType]; its value is the whole tree. */
class BundleTreeKey<T : XdField>(override val key: String, val elementType: XdEntityType<T>) : PrefixIterableKey<BaseFieldValue<T>> {
    override val value: BaseFieldValue<T> = BaseFieldValue(null)
}

class BundleCustomFieldValue(field: XdField) : BaseFieldValue<XdField>(field) {
    companion object {
        /** The keyword of [field] in the tree of [treeKey], once the host installed it. */
        fun findKeyWord(trees: PrefixTrees, field: XdField, treeKey: PrefixIterableKey<out BaseFieldValue<out XdField>>): BaseFieldValue<out XdField>? =
            if (treeKey is BundleTreeKey<*> && treeKey.elementType.entityType == field.entity.type && trees.isInstalled(field)) BundleCustomFieldValue(field)
            else null
    }
}
