// Stand-in for the YouTrack host: version field types, the REST version field and the versions' keyword tree.
package jetbrains.charisma.customfields.complex.version

import jetbrains.charisma.customfields.complex.common.BundleProjectCustomField
import jetbrains.charisma.customfields.complex.common.parser.BundleTreeKey
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.charisma.customfields.plugin.FieldTypes
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.charisma.parser.filter.BaseFieldValue
import jetbrains.youtrack.parser.api.PrefixIterableKey

val multiVersionFieldType: XdCustomFieldType<XdProjectVersion> get() = FieldTypes.multiVersion

open class VersionProjectCustomField : BundleProjectCustomField<XdProjectVersion, XdProjectVersionsBundle>()

val versionTreeKey: PrefixIterableKey<out BaseFieldValue<out XdField>> = BundleTreeKey("version", XdProjectVersion)
