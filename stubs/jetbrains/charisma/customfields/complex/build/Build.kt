// Stand-in for the YouTrack host: build field types and the REST build field.
package jetbrains.charisma.customfields.complex.build

import jetbrains.charisma.customfields.complex.common.BundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.charisma.customfields.plugin.FieldTypes
import jetbrains.charisma.customfields.plugin.XdCustomFieldType

val singleBuildFieldType: XdCustomFieldType<XdBuild> get() = FieldTypes.singleBuild
val multiBuildFieldType: XdCustomFieldType<XdBuild> get() = FieldTypes.multiBuild

open class BuildProjectCustomField : BundleProjectCustomField<XdBuild, XdBuildsBundle>()
