/*
 * Documents the POST method that adds a VCS change to an issue. When invoked with the method
 * reference, it fills in a permission note, the boolean `muteUpdateNotifications` query parameter,
 * two description paragraphs (one of them naming the required fields), and a sample. The sample
 * pairs a fixed URI with request and response bodies that the container, taken in the constructor,
 * reads from JSON files by name.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GQueryParamType
import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapMethodDocRef
import jetbrains.youtrack.gaprest.doc.model.p

internal class VcsChangeRestDocAddMethod(val container: GapDocContainer) : (GapMethodDocRef) -> Unit {
    override fun invoke(method: GapMethodDocRef) {

        method.permissions {
            "Requires permissions: Update Issue Private Fields"
        }

        // The text here matches `VcsChangeRestDocMuteUpdateNotificationsParam` but is written
        // inline, so editing one leaves the other unchanged.
        method.queryParameter("muteUpdateNotifications", GQueryParamType.BOOLEAN) {
            doc {
                "Set this parameter to <code>true</code> if no notifications should be sent on issue changes caused by this request. This doesn't mute notifications sent by any workflow rules. " +
                        "Using this parameter requires <control>Apply Commands Silently</control> permission in all projects affected by the request. Available since 2021.3."
            }
        }

        method.doc {
            p {
                "Link a new VCS change to an issue with a specific ID."
            }
            p {
                "Required fields: <code>version</code>, <code>state</code>."
            }
        }

        method.sample {
            uri {
                "https://example.youtrack.cloud/api/issues/NP-5/vcsChanges?fields=id,date,fetched,files,author(login),text,version,state"
            }
            requestBody {
                // The container passed to the constructor supplies both sample bodies by file
                // name.
                container.readFile("add-new-vcschange-request.json")
            }
            responseBody {
                container.readFile("add-new-vcschange-response.json")
            }
        }
    }
}
