/*
 * Defines a fixed catalogue of no-user reason constants stored as entities, each holding a message
 * key that is turned into localized text when read. The companion object declares every constant
 * through kotlinx.dnq's enumField, passing an init object that is applied to the stored entity for
 * that constant. The class exposes the stored key and a derived description, so callers pick a
 * constant from the companion and read description when they need text.
 */
package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.l10n.localizer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.xdRequiredStringProp

/**
 * Each instance wraps one stored Entity; the constants below are the only values the companion
 * declares, so code comparing reasons compares these wrapped entities.
 */
class XdNoUserReason(entity: Entity) : XdEnumEntity(entity) {
    /**
     * "NoUserReason" is the entity type name the store uses for these records, and
     * TransientStoreContainer supplies the store the companion reads and writes through.
     */
    companion object : XdEnumEntityType<XdNoUserReason>("NoUserReason", TransientStoreContainer) {
        /**
         * enumField finds or creates one entity per constant, keyed by the property name, and
         * applies the given init object to it, so renaming a constant makes it point at a
         * different stored entity.
         */
        val LEGACY_CHANGE by enumField(init = XdNoUserReasonLegacyChangeInit)

        val TEAMCITY_NO_USER_INFO_PROVIDED by enumField(init = XdNoUserReasonTeamcityNoUserInfoProvidedInit)
        val TEAMCITY_NO_USER by enumField(init = XdNoUserReasonTeamcityNoUserInit)
        val TEAMCITY_NO_EMAIL_FOR_THAT_USER by enumField(init = XdNoUserReasonTeamcityNoEmailForThatUserInit)
        val TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL by enumField(init = XdNoUserReasonTeamcityNoUserInYoutrackByEmailInit)
        val TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL by enumField(init = XdNoUserReasonTeamcityUserIsNotUniqueByEmailInit)
        val TEAMCITY_ERROR_RETRIEVING_USER by enumField(init = XdNoUserReasonTeamcityErrorRetrievingUserInit)

        val UPSOURCE_NO_USER by enumField(init = XdNoUserReasonUpsourceNoUserInit)

        val HUB_ERROR_RING_INTEGRATION by enumField(init = XdNoUserReasonHubErrorRingIntegrationInit)
        val HUB_ERROR_FORCE_SYNC by enumField(init = XdNoUserReasonHubErrorForceSyncInit)
        val HUB_NULL_USER by enumField(init = XdNoUserReasonHubNullUserInit)
        val HUB_MULTIPLE_USERS by enumField(init = XdNoUserReasonHubMultipleUsersInit)

        val VCS_NOT_IN_COMMITTERS_GROUP by enumField(init = XdNoUserReasonVcsNotInCommittersGroupInit)

        val INTEGRATION_NOT_AN_ASSIGNEE by enumField(init = XdNoUserReasonIntegrationNotAnAssigneeInit)

        /**
         * Bitbucket and Bitbucket Server keep separate constants, so the two sources map to
         * distinct stored reasons even where the constant names otherwise match.
         */
        val BITBUCKET_NO_USER_INFO_PROVIDED by enumField(init = XdNoUserReasonBitbucketNoUserInfoProvidedInit)
        val BITBUCKET_NO_USER_FOUND_IN_YOUTRACK by enumField(init = XdNoUserReasonBitbucketNoUserFoundInYoutrackInit)
        val BITBUCKET_USER_NOT_UNIQUE by enumField(init = XdNoUserReasonBitbucketUserNotUniqueInit)
        val BITBUCKET_NO_USER_BY_EMAIL by enumField(init = XdNoUserReasonBitbucketNoUserByEmailInit)
        val BITBUCKET_NO_RAW_EMAIL by enumField(init = XdNoUserReasonBitbucketNoRawEmailInit)
        val BITBUCKET_AUTHORS_DO_NOT_MATCH_DEPRECATED by enumField(init = XdNoUserReasonBitbucketAuthorsDoNotMatchDeprecatedInit)

        val BITBUCKET_SERVER_NO_USER_FOUND_IN_YOUTRACK by enumField(init = XdNoUserReasonBitbucketServerNoUserFoundInYoutrackInit)
        val BITBUCKET_SERVER_USER_NOT_UNIQUE by enumField(init = XdNoUserReasonBitbucketServerUserNotUniqueInit)

        val GITLAB_NO_USER_INFO_PROVIDED by enumField(init = XdNoUserReasonGitlabNoUserInfoProvidedInit)
        val GITLAB_NO_USER_FOUND_IN_YOUTRACK by enumField(init = XdNoUserReasonGitlabNoUserFoundInYoutrackInit)
        val GITLAB_USER_NOT_UNIQUE by enumField(init = XdNoUserReasonGitlabUserNotUniqueInit)
        val GITLAB_NO_EMAIL by enumField(init = XdNoUserReasonGitlabNoEmailInit)

        val GITHUB_NO_USER_INFO_PROVIDED by enumField(init = XdNoUserReasonGithubNoUserInfoProvidedInit)
        val GITHUB_NO_USER_FOUND_IN_YOUTRACK by enumField(init = XdNoUserReasonGithubNoUserFoundInYoutrackInit)
        val GITHUB_USER_NOT_UNIQUE by enumField(init = XdNoUserReasonGithubUserNotUniqueInit)
        val GITHUB_NO_EMAIL by enumField(init = XdNoUserReasonGithubNoEmailInit)

        val JENKINS_NO_USER by enumField(init = XdNoUserReasonJenkinsNoUserInit)
        val JENKINS_USER_NOT_UNIQUE by enumField(init = XdNoUserReasonJenkinsUserNotUniqueInit)

        val GOGS_NO_USER_FOUND_IN_YOUTRACK by enumField(init = XdNoUserReasonGogsNoUserFoundInYoutrackInit)
        val GOGS_USER_NOT_UNIQUE by enumField(init = XdNoUserReasonGogsUserNotUniqueInit)

        val GITEA_NO_USER_FOUND_IN_YOUTRACK by enumField(init = XdNoUserReasonGiteaNoUserFoundInYoutrackInit)
        val GITEA_USER_NOT_UNIQUE by enumField(init = XdNoUserReasonGiteaUserNotUniqueInit)

        /**
         * Space has one more constant than the other hosting groups, SPACE_NO_ACCESS_TO_PROFILES,
         * alongside the not-found, not-unique and no-email cases.
         */
        val SPACE_NO_USER_FOUND_IN_YOUTRACK by enumField(init = XdNoUserReasonSpaceNoUserFoundInYoutrackInit)
        val SPACE_USER_NOT_UNIQUE by enumField(init = XdNoUserReasonSpaceUserNotUniqueInit)
        val SPACE_NO_EMAIL by enumField(init = XdNoUserReasonSpaceNoEmailInit)
        val SPACE_NO_ACCESS_TO_PROFILES by enumField(init = XdNoUserReasonSpaceNoAccessToProfilesInit)

        /**
         * Unlike every other constant, this one carries no integration prefix in its name.
         */
        val SIMPLE_USER_NOT_FOUND by enumField(init = XdNoUserReasonSimpleUserNotFoundInit)
    }

    /**
     * The property is required, so a reason entity left without a message key fails kotlinx.dnq's
     * constraint check when the transaction flushes; each init object therefore has to set it.
     */
    var messageKey: String by xdRequiredStringProp()

    // Localized text for the stored message key
    val description: String
        get() = localizer.localizedMsg(messageKey)
}
