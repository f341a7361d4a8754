/*
 * Moves each VCS change's old byte reason codes into XdNoUserReason links, then marks the
 * refactoring applied. apply walks all changes in batches of 1000. For each one it reads the
 * userNotFoundReason and hubUserNotFoundReason bytes, maps them through find and findHub, and
 * clears the old properties. Changes without a processor link are only logged and keep their old
 * values.
 */
package jetbrains.youtrack.integration.refactoring

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import mu.KLogging

class RefactoringMigrateReasonsPersistentEnums : XdRefactoring() {
    companion object : KLogging()

    override fun apply() {
        val processorLink = "processor"
        XdVcsChange.all().processInBatches("Migrated %d VcsChange", 1000) { change ->
            val mpsEntity = change.entity
            // A missing or null stored code reads as 0.
            val noUserReasonCode: Byte = PrimitiveAssociationSemantics
                    .get(mpsEntity, "userNotFoundReason", Byte::class.java, 0) as Byte? ?: 0
            change.entity
                    .getLink(processorLink)
                    ?.let { processor ->
                        val processorType = processor.type
                        // Reasons are keyed by code together with processor type, so the linked
                        // processor's entity type is passed along.
                        change.noUserReason = find(noUserReasonCode, processorType)
                        PrimitiveAssociationSemantics.set(mpsEntity, "userNotFoundReason", null)

                        val hubReasonCode: Byte = PrimitiveAssociationSemantics
                                .get(mpsEntity, "hubUserNotFoundReason", Byte::class.java, 0) as Byte? ?: 0
                        change.noHubUserReason = findHub(hubReasonCode)
                        PrimitiveAssociationSemantics.set(mpsEntity, "hubUserNotFoundReason", null)
                    }
                    ?: logger.warn("No processor exists in DB for VCS change ${change.entityId.localId}")
        }

        markApplied()
    }

    private fun find(code: Byte, processorType: String?): XdNoUserReason? {
        // Code -1 maps to no reason (null), with no lookup and no warning.
        if (code == (-1).toByte())
            return null

        // For these three processor types, code 5 maps straight to VCS_NOT_IN_COMMITTERS_GROUP and
        // skips the lookup.
        if (code == 5.toByte() && (processorType == "BitbucketChangesProcessor"
                        || processorType == "GitLabChangesProcessor"
                        || processorType == "GithubRepo")) {
            return XdNoUserReason.VCS_NOT_IN_COMMITTERS_GROUP
        }

        // Otherwise the first reason whose stored code and processorType both match is used; a
        // miss is logged and yields null.
        val find = XdNoUserReason.filter {
            (it.entity.getProperty("code") eq code) and (it.entity.getProperty("processorType") eq processorType)
        }.firstOrNull()

        if (find == null) {
            logger.warn("Incorrect reason code $code for $processorType")
        }

        return find
    }

    private fun findHub(code: Byte): XdNoUserReason? {
        // Hub code 0 becomes LEGACY_CHANGE. Any other code is resolved as an Upsource processor
        // code, e.g. 3 looks up code 3 with processorType UpsourceChangesProcessor.
        if (code == 0.toByte())
            return XdNoUserReason.LEGACY_CHANGE

        return find(code, "UpsourceChangesProcessor")
    }
}
