/*
 * Sets the given no-user reason's `messageKey` to `space.nouser.no_access_to_profiles` when it is
 * invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonSpaceNoAccessToProfilesInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "space.nouser.no_access_to_profiles"
    }
}
