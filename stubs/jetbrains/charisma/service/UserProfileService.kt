// Stand-in for the YouTrack host: the users' general profiles.
package jetbrains.charisma.service

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.persistent.profile

object UserProfileService {
    fun getGeneralUserProfile(user: XdUser): XdUserProfile = user.profile
}

val userProfileService: UserProfileService get() = UserProfileService
