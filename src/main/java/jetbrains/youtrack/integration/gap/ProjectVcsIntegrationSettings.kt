/*
 * Adds VCS integration data to a project's serialized form: the list of its change processors and
 * a flag telling whether it has any usable one. The flag is memoized per project in a map obtained
 * through gapContextLazy, so while that map lives each project is queried once.
 */
package jetbrains.youtrack.integration.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistent.ProjectPlugin
import jetbrains.charisma.persistent.gapContextLazy
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcsChangesProcessors

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

import mu.KLogging

@SecondarySerializer
open class ProjectVcsIntegrationSettings : DatabaseEntity(), ProjectPlugin {

    companion object : KLogging()

    override val xdEntity: XdProject by entityDelegate()

    /**
     * Recomputed on every read by narrowing all processors to this project; nothing is cached
     * here.
     */
    val processors: List<ChangesProcessor>
        get() = ChangesProcessor.filterByProject(
            XdVcsChangeProcessor.all(), xdEntity
        )
            .toList()

    private val projectWithVcsIntegrationCache: HashMap<XdProject, Boolean>
            by gapContextLazy(Companion) { hashMapOf<XdProject, Boolean>() }

    override fun isAccessible(): Boolean = true

    /**
     * True when any enabled processor passes isAccessible for the logged-in user; a project with
     * none gives false, and that false is cached too.
     */
    val hasVcsIntegrations by readOnlyDelegate {
        projectWithVcsIntegrationCache.getOrPut(xdEntity) {
            xdEntity.vcsChangesProcessors
                .filter { it.enabled eq true }
                .asSequence()
                .any { it.isAccessible(loggedInUser) }
        }
    }

}
