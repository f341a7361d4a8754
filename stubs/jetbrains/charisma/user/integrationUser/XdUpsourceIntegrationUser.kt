// Stand-in for the YouTrack host: the user the Upsource integration acts as.
package jetbrains.charisma.user.integrationUser

import jetbrains.youtrack.core.persistent.user.XdSuperUser

object XdUpsourceIntegrationUser {
    fun get(): XdSuperUser = XdSuperUser.named("upsource-integration")
}
