// Stand-in for the YouTrack host: build field types, the REST build field and the builds' keyword tree.
package jetbrains.charisma.customfields.complex.build

import jetbrains.charisma.customfields.complex.common.BundleProjectCustomField
import jetbrains.charisma.customfields.complex.common.parser.BundleTreeKey
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.charisma.customfields.plugin.FieldTypes
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.charisma.parser.filter.BaseFieldValue
import jetbrains.youtrack.parser.api.PrefixIterableKey

val multiBuildFieldType: XdCustomFieldType<XdBuild> get() = FieldTypes.multiBuild

open class BuildProjectCustomField : BundleProjectCustomField<XdBuild, XdBuildsBundle>()

val buildTreeKey: PrefixIterableKey<out BaseFieldValue<out XdField>> = BundleTreeKey("build", XdBuild)
