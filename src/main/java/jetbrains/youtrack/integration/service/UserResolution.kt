/*
 * Holds the result of resolving a user: the user or null, a display name, and optional reasons.
 */
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason

data class UserResolution(val user: XdUser?, val displayName: String, val noUserReason: XdNoUserReason? = null, val noHubUserReason: XdNoUserReason? = null)
