// Stand-in for the YouTrack host: version field types and the REST version field.
package jetbrains.charisma.customfields.complex.version

import jetbrains.charisma.customfields.complex.common.BundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.charisma.customfields.plugin.FieldTypes
import jetbrains.charisma.customfields.plugin.XdCustomFieldType

val singleVersionFieldType: XdCustomFieldType<XdProjectVersion> get() = FieldTypes.singleVersion
val multiVersionFieldType: XdCustomFieldType<XdProjectVersion> get() = FieldTypes.multiVersion

open class VersionProjectCustomField : BundleProjectCustomField<XdProjectVersion, XdProjectVersionsBundle>()
