// Stand-in for the YouTrack host: the REST field over a bundle of plain values (neither builds nor versions).
package jetbrains.charisma.customfields.complex.enumeration

import jetbrains.charisma.customfields.complex.common.BundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdField

open class EnumProjectCustomField : BundleProjectCustomField<XdField, XdBundle>()
