// Stand-in for the YouTrack host: a user's profile, as the API reaches it.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.user.XdUser

val XdUser.profile: XdUserProfile get() = XdUserProfile.of(this)
