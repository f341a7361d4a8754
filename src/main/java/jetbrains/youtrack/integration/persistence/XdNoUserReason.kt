package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.l10n.localizer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.xdRequiredStringProp

class XdNoUserReason(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdNoUserReason>("NoUserReason", TransientStoreContainer) {
        val LEGACY_CHANGE by enumField(init = XdNoUserReasonCompanionLEGACYCHANGEClosure2)

        val TEAMCITY_NO_USER_INFO_PROVIDED by enumField(init = XdNoUserReasonCompanionTEAMCITYNOUSERINFOPROVIDEDClosure2)
        val TEAMCITY_NO_USER by enumField(init = XdNoUserReasonCompanionTEAMCITYNOUSERClosure2)
        val TEAMCITY_NO_EMAIL_FOR_THAT_USER by enumField(init = XdNoUserReasonCompanionTEAMCITYNOEMAILFORTHATUSERClosure2)
        val TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL by enumField(init = XdNoUserReasonCompanionTEAMCITYNOUSERINYOUTRACKBYEMAILClosure2)
        val TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL by enumField(init = XdNoUserReasonCompanionTEAMCITYUSERISNOTUNIQUEBYEMAILClosure2)
        val TEAMCITY_ERROR_RETRIEVING_USER by enumField(init = XdNoUserReasonCompanionTEAMCITYERRORRETRIEVINGUSERClosure2)

        val UPSOURCE_NO_USER by enumField(init = XdNoUserReasonCompanionUPSOURCENOUSERClosure2)

        val HUB_ERROR_RING_INTEGRATION by enumField(init = XdNoUserReasonCompanionHUBERRORRINGINTEGRATIONClosure2)
        val HUB_ERROR_FORCE_SYNC by enumField(init = XdNoUserReasonCompanionHUBERRORFORCESYNCClosure2)
        val HUB_NULL_USER by enumField(init = XdNoUserReasonCompanionHUBNULLUSERClosure2)
        val HUB_MULTIPLE_USERS by enumField(init = XdNoUserReasonCompanionHUBMULTIPLEUSERSClosure2)

        val VCS_NOT_IN_COMMITTERS_GROUP by enumField(init = XdNoUserReasonCompanionVCSNOTINCOMMITTERSGROUPClosure2)

        val INTEGRATION_NOT_AN_ASSIGNEE by enumField(init = XdNoUserReasonCompanionINTEGRATIONNOTANASSIGNEEClosure2)

        val BITBUCKET_NO_USER_INFO_PROVIDED by enumField(init = XdNoUserReasonCompanionBITBUCKETNOUSERINFOPROVIDEDClosure2)
        val BITBUCKET_NO_USER_FOUND_IN_YOUTRACK by enumField(init = XdNoUserReasonCompanionBITBUCKETNOUSERFOUNDINYOUTRACKClosure2)
        val BITBUCKET_USER_NOT_UNIQUE by enumField(init = XdNoUserReasonCompanionBITBUCKETUSERNOTUNIQUEClosure2)
        val BITBUCKET_NO_USER_BY_EMAIL by enumField(init = XdNoUserReasonCompanionBITBUCKETNOUSERBYEMAILClosure2)
        val BITBUCKET_NO_RAW_EMAIL by enumField(init = XdNoUserReasonCompanionBITBUCKETNORAWEMAILClosure2)
        val BITBUCKET_AUTHORS_DO_NOT_MATCH_DEPRECATED by enumField(init = XdNoUserReasonCompanionBITBUCKETAUTHORSDONOTMATCHDEPRECATEDClosure2)

        val BITBUCKET_SERVER_NO_USER_FOUND_IN_YOUTRACK by enumField(init = XdNoUserReasonCompanionBITBUCKETSERVERNOUSERFOUNDINYOUTRACKClosure2)
        val BITBUCKET_SERVER_USER_NOT_UNIQUE by enumField(init = XdNoUserReasonCompanionBITBUCKETSERVERUSERNOTUNIQUEClosure2)

        val GITLAB_NO_USER_INFO_PROVIDED by enumField(init = XdNoUserReasonCompanionGITLABNOUSERINFOPROVIDEDClosure2)
        val GITLAB_NO_USER_FOUND_IN_YOUTRACK by enumField(init = XdNoUserReasonCompanionGITLABNOUSERFOUNDINYOUTRACKClosure2)
        val GITLAB_USER_NOT_UNIQUE by enumField(init = XdNoUserReasonCompanionGITLABUSERNOTUNIQUEClosure2)
        val GITLAB_NO_EMAIL by enumField(init = XdNoUserReasonCompanionGITLABNOEMAILClosure2)

        val GITHUB_NO_USER_INFO_PROVIDED by enumField(init = XdNoUserReasonCompanionGITHUBNOUSERINFOPROVIDEDClosure2)
        val GITHUB_NO_USER_FOUND_IN_YOUTRACK by enumField(init = XdNoUserReasonCompanionGITHUBNOUSERFOUNDINYOUTRACKClosure2)
        val GITHUB_USER_NOT_UNIQUE by enumField(init = XdNoUserReasonCompanionGITHUBUSERNOTUNIQUEClosure2)
        val GITHUB_NO_EMAIL by enumField(init = XdNoUserReasonCompanionGITHUBNOEMAILClosure2)

        val JENKINS_NO_USER by enumField(init = XdNoUserReasonCompanionJENKINSNOUSERClosure2)
        val JENKINS_USER_NOT_UNIQUE by enumField(init = XdNoUserReasonCompanionJENKINSUSERNOTUNIQUEClosure2)

        val GOGS_NO_USER_FOUND_IN_YOUTRACK by enumField(init = XdNoUserReasonCompanionGOGSNOUSERFOUNDINYOUTRACKClosure2)
        val GOGS_USER_NOT_UNIQUE by enumField(init = XdNoUserReasonCompanionGOGSUSERNOTUNIQUEClosure2)

        val GITEA_NO_USER_FOUND_IN_YOUTRACK by enumField(init = XdNoUserReasonCompanionGITEANOUSERFOUNDINYOUTRACKClosure2)
        val GITEA_USER_NOT_UNIQUE by enumField(init = XdNoUserReasonCompanionGITEAUSERNOTUNIQUEClosure2)

        val SPACE_NO_USER_FOUND_IN_YOUTRACK by enumField(init = XdNoUserReasonCompanionSPACENOUSERFOUNDINYOUTRACKClosure2)
        val SPACE_USER_NOT_UNIQUE by enumField(init = XdNoUserReasonCompanionSPACEUSERNOTUNIQUEClosure2)
        val SPACE_NO_EMAIL by enumField(init = XdNoUserReasonCompanionSPACENOEMAILClosure2)
        val SPACE_NO_ACCESS_TO_PROFILES by enumField(init = XdNoUserReasonCompanionSPACENOACCESSTOPROFILESClosure2)

        val SIMPLE_USER_NOT_FOUND by enumField(init = XdNoUserReasonCompanionSIMPLEUSERNOTFOUNDClosure2)
    }

    var messageKey: String by xdRequiredStringProp()

    // Localized text for the stored message key
    val description: String
        get() = localizer.localizedMsg(messageKey)
}
