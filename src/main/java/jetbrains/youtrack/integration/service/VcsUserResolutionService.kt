/*
 * Maps a VCS author name to one YouTrack user. It first matches the name against user email or
 * login, then asks Hub for users linked to that VCS username. Both lookups go through tryResolve,
 * which narrows the users with the processor's filterIsRelevant and picks one, preferring users
 * who are not banned. The list overload tries each name in order. The top-level property fetches
 * this Spring bean through ServiceLocator.
 */
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.api.ring.HubUuidResolver
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import mu.KLogging
import org.springframework.stereotype.Service

@Service
class VcsUserResolutionService(private val hubUuidResolver: HubUuidResolver) {
    fun resolveUser(
            processor: XdVcsChangeProcessor,
            displayName: String,
            vcsName: String,
            noUserError: XdNoUserReason,
            multiUserError: XdNoUserReason,
            notCommitterError: XdNoUserReason
    ): UserResolution {
        // we try to find user by email or login
        var result = tryResolve(processor, displayName, noUserError, multiUserError, notCommitterError) {
            // One query matches the name as either an email or a login.
            XdUser.filter { (it.email eq vcsName) or (it.login eq vcsName) }.toList()
        }
        if (result.user != null) return UserResolution(result.user, displayName, null, null)
        // but we'll return same error if we cannot find any user by any of the queries
        if (result.noUserReason != noUserError) return result

        // The Hub step passes its own HUB_ reasons, so the final result can show which source
        // failed.
        result = tryResolve(
                processor,
                displayName,
                XdNoUserReason.HUB_NULL_USER,
                XdNoUserReason.HUB_MULTIPLE_USERS,
                XdNoUserReason.INTEGRATION_NOT_AN_ASSIGNEE
        ) {
            // A Hub exception is logged and treated as an empty list, so the result becomes
            // HUB_NULL_USER instead of the exception propagating.
            try {
                hubUuidResolver.findUsersByVcsUsername(vcsName)
            } catch (e: Exception) {
                logger.warn(e) { "Error while looking up a vcs user [$vcsName] in hub" }
                emptyList()
            }
        }
        if (result.user != null) return UserResolution(result.user, displayName, null, null)
        // On failure the local noUserError stays the main reason, and the Hub outcome is kept
        // separately in noHubUserReason.
        return UserResolution(null, displayName, noUserReason = noUserError, noHubUserReason = result.noUserReason)
    }

    fun resolveUser(
            processor: XdVcsChangeProcessor,
            displayName: String,
            vcsNames: List<String>,
            noUserError: XdNoUserReason,
            multiUserError: XdNoUserReason,
            notCommitterError: XdNoUserReason
    ): UserResolution {
        // Holds the outcome for the latest name tried. If no name matches, the last name's failure
        // is returned, and an empty list yields noUserError.
        var result: UserResolution? = null
        for (vcsName in vcsNames) {
            result = resolveUser(processor, displayName, vcsName, noUserError, multiUserError, notCommitterError)
            if (result.user != null) return result
        }
        return result ?: UserResolution(
                user = null, displayName = displayName, noUserReason = noUserError
        )
    }

    private fun tryResolve(
            processor: XdVcsChangeProcessor,
            displayName: String,
            noUserError: XdNoUserReason? = null,
            multiUserError: XdNoUserReason? = null,
            notCommitterError: XdNoUserReason,
            getUsers: () -> List<XdUser>
    ): UserResolution {
        val users = getUsers()
        // Sorting by banned puts unbanned users first, since false sorts before true. Two
        // candidates are enough to detect ambiguity. For example, relevant [banned A, B, C] sorts
        // to [B, C, A], takes [B, C] and gives multiUserError, while [banned A, B] gives B.
        val candidates = processor.filterIsRelevant(users).sortedBy { it.banned }.take(2).toList()
        // The else branch covers two unbanned candidates, or two banned ones, because sorting
        // means a banned first candidate implies a banned second.
        return when {
            candidates.isEmpty() -> UserResolution(
                    user = null,
                    displayName = displayName,
                    noUserReason = if (users.isEmpty()) noUserError else notCommitterError
            )

            candidates.size == 1 -> UserResolution(
                    user = candidates[0],
                    displayName = displayName
            )

            // If only one of the candidates is not banned we'll choose it
            candidates.size == 2 && candidates[1].banned -> UserResolution(
                            user = candidates[0],
                            displayName = displayName
            )


            else -> UserResolution(
                    null,
                    displayName = displayName,
                    noUserReason = multiUserError
            )
        }
    }

    companion object: KLogging()
}

/**
 * The lookup runs once, when this top-level property is initialised.
 */
val vcsUserResolutionService: VcsUserResolutionService =
        ServiceLocator.getBean("vcsUserResolutionService") as VcsUserResolutionService
