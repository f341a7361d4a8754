/*
 * Registers REST API documentation text for the VcsServer entity and for its id and url
 * properties, passed as a builder block to the GapDocContainer constructor.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.integration.gap.VcsServer

class VcsServerRestDoc : GapDocContainer({
    entity(VcsServer::class) {
        doc { "The basic entity that represents a VCS or a build server." }
        property(VcsServer<*>::id) {
            doc { "The database ID of the server." }
        }
        property(VcsServer<*>::url) {
            doc { "The url of the server." }
        }
    }
})
