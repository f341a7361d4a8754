/*
 * Defines three persistent options that filter builds by status, from most to least permissive:
 * ALL_BUILDS, WITHOUT_CANCELLED and GREEN.
 */
package jetbrains.youtrack.integration.persistence.ci

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.integration.service.ci.BuildStatus

import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.enumField

class XdBuildProcessingOption(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdBuildProcessingOption>("BuildProcessingOption", TransientStoreContainer) {
        val ALL_BUILDS by enumField {}
        val WITHOUT_CANCELLED by enumField {}
        val GREEN by enumField {}
    }

    /**
     * SUCCESSFUL passes every option, CANCELLED passes only ALL_BUILDS, and FAILED passes
     * ALL_BUILDS or WITHOUT_CANCELLED; null and any other status pass none.
     */
    fun accept(status: BuildStatus?) =
        when (status) {
            BuildStatus.SUCCESSFUL -> true
            BuildStatus.CANCELLED -> this == ALL_BUILDS
            BuildStatus.FAILED -> this == ALL_BUILDS || this == WITHOUT_CANCELLED
            else -> false
        }

}
