// Stand-in for the YouTrack host: the "mentioned in" list of an issue or article, from the providers the plugins hold.
package jetbrains.charisma.persistent

import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.spring.runtime.YouTrackHost

/** [entity] (of [issue]) mentions the issue or article asked about. */
class MentionedIn(val issue: DatabaseEntity, val entity: DatabaseEntity)

interface MentionedInProvider {
    fun loadMentionedInData(issue: XdIssue): Sequence<MentionedIn>
    fun loadMentionedInData(article: XdArticle): Sequence<MentionedIn>
}

/** The providers, found by a scan of the plugins' packages (they are no beans). */
object MentionedInProviders {
    var providers: List<MentionedInProvider> = emptyList()
        private set

    fun load(packages: List<String>) {
        providers = YouTrackHost.findClasses(MentionedInProvider::class.java, packages).map { it.getDeclaredConstructor().newInstance() }
    }

    fun of(issue: XdIssue): List<MentionedIn> = providers.flatMap { it.loadMentionedInData(issue).toList() }

    fun of(article: XdArticle): List<MentionedIn> = providers.flatMap { it.loadMentionedInData(article).toList() }
}
