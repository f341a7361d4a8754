/*
 * Fills in the description of the `muteUpdateNotifications` parameter with the same text the add
 * method writes inline. The request's changes send no notifications, workflow rules still send
 * theirs, and the silent-commands permission is required.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapQueryParamDocRef

internal object VcsChangeRestDocMuteUpdateNotificationsParam : (GapQueryParamDocRef) -> Unit {
    override fun invoke(param: GapQueryParamDocRef) {
        param.doc {
            "Set this parameter to <code>true</code> if no notifications should be sent on issue changes caused by this request. This doesn't mute notifications sent by any workflow rules. " +
                    "Using this parameter requires <control>Apply Commands Silently</control> permission in all projects affected by the request. Available since 2021.3."
        }
    }
}
