/*
 * Declares how to produce a link to a given build on a given VCS server.
 */
package jetbrains.youtrack.integration.service

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.youtrack.integration.persistence.XdVcsServer

interface BuildUrlProvider {
    fun buildHref(server: XdVcsServer, build: XdBuild): String
}
