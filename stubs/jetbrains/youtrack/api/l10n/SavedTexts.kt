// Stand-in for the YouTrack host: queries and commands saved in entities, which plugins expose for the host to check.
package jetbrains.youtrack.api.l10n

import jetbrains.youtrack.core.l10n.Localizer
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity

val localizer: Localizer get() = jetbrains.youtrack.core.l10n.localizer

/** The [properties] of [entities] hold query (or command) texts; [searchReplacements] make placeholders parsable. */
class EntityWithQueries(
    val description: String,
    val entities: Sequence<XdEntity>,
    val properties: List<String>,
    val searchReplacements: List<Pair<String, String>> = emptyList()
)

interface EntityWithQueriesProvider {
    fun getEntitiesWithQueries(): Sequence<EntityWithQueries>
}

interface EntityWithCommandProvider {
    fun getEntitiesWithCommands(): Sequence<EntityWithQueries>
}

/** One saved text, its placeholders replaced. */
class SavedText(val description: String, val entity: XdEntity, val property: String, val text: String)

/** The saved texts the plugins expose, as the host collects them (to check them when fields change). */
object SavedTexts {
    fun queries(): List<SavedText> =
        ServiceLocator.getBeansOfType(EntityWithQueriesProvider::class.java).flatMap { texts(it.getEntitiesWithQueries()) }

    fun commands(): List<SavedText> =
        ServiceLocator.getBeansOfType(EntityWithCommandProvider::class.java).flatMap { texts(it.getEntitiesWithCommands()) }

    private fun texts(groups: Sequence<EntityWithQueries>): List<SavedText> = groups.flatMap { group ->
        group.entities.flatMap { entity ->
            group.properties.mapNotNull { property ->
                (entity.entity.getProperty(property) as String?)?.let { raw ->
                    SavedText(group.description, entity, property, group.searchReplacements.fold(raw) { s, (from, to) -> s.replace(from, to) })
                }
            }
        }
    }.toList()
}
