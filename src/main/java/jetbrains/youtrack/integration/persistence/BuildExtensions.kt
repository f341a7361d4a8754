package jetbrains.youtrack.integration.persistence

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

/** The build server that made the build: `plugin/BuildDecoratorImpl` links the build through its service. */
var XdBuild.server: XdVcsServer? by xdLink0_1(XdVcsServer, onTargetDelete = OnDeletePolicy.CLEAR)

/** The build configuration the build ran in (`CommonBuildDTO.type`). */
var XdBuild.buildTypeId: String? by xdStringProp()
var XdBuild.buildTypeName: String? by xdStringProp()

/** The build's id on the server (`CommonBuildDTO.id`) and its branch (`CommonBuildDTO.branch`). */
var XdBuild.buildId: Long by xdLongProp()
var XdBuild.branch: String? by xdStringProp()
