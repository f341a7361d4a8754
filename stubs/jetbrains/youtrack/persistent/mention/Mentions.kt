// Stand-in for the YouTrack host: mentions of issues (`ID-N`), articles (`ID-A-N`) and users (`@login`) in texts.
package jetbrains.youtrack.persistent.mention

import jetbrains.youtrack.api.service.IssueByIdProvider
import jetbrains.youtrack.core.persistent.XdMentionsProvider
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink0_N
import java.lang.reflect.Modifier
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties

/** A text property of a mention provider, with its db name (to see whether it changed). */
class XdTextPropertyWrapper<T : XdEntity>(val property: KProperty1<T, String?>, val dbName: String) {
    fun get(entity: T): String? = property.get(entity)
}

/** The users mentioned by the mention providers attached to the issue, kept by [AbstractMentionsListener.denormalizeMentions]. */
val XdIssue.allMentionedUsers: XdMutableQuery<XdUser> by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)

object AbstractMentionsListener {
    private val articleId = Regex("\\b([A-Za-z][A-Za-z0-9_]*)-A-(\\d+)\\b")
    private val issueId = Regex("\\b[A-Za-z][A-Za-z0-9_]*-\\d+\\b")
    private val userLogin = Regex("(?<![\\w.@])@([\\w.-]*\\w)")

    /**
     * Sets the provider's links mentionedIssues, mentionedUsers and mentionedArticles to what its [texts] mention
     * (existing issues, users and articles only); with an [issue], re-denormalizes that issue's mentions too.
     */
    fun updateMentioned(provider: XdMentionsProvider, issue: XdIssue?, texts: List<String?>) {
        val text = texts.filterNotNull().joinToString("\n")
        val articles = articleId.findAll(text).mapNotNull { m ->
            XdArticle.all().asSequence().firstOrNull { it.project.shortName.equals(m.groupValues[1], true) && it.numberInProject == m.groupValues[2].toLong() }
        }.toList()
        val issues = issueId.findAll(articleId.replace(text, " ")).mapNotNull { IssueByIdProvider.getIssueById(it.value) }.toList()
        val users = userLogin.findAll(text).mapNotNull { XdUser.findByLogin(it.groupValues[1]) }.toList()
        val xd = provider as XdEntity
        xd.links<XdIssue>("mentionedIssues").setTo(issues)
        xd.links<XdUser>("mentionedUsers").setTo(users)
        xd.links<XdArticle>("mentionedArticles").setTo(articles)
        issue?.let { denormalizeMentions(it) }
    }

    /** Recomputes an issue's [allMentionedUsers] from the mention providers whose `issue` is it. */
    fun denormalizeMentions(entity: XdEntity) {
        val issue = entity as? XdIssue ?: return
        val providerTypes = XdModel.entityTypes.filter {
            XdMentionsProvider::class.java.isAssignableFrom(it.entityClass) && !Modifier.isAbstract(it.entityClass.modifiers)
        }
        val users = providerTypes.asSequence().flatMap { it.all().asSequence() }.distinct()
            .filter { it.member<XdEntity?>("issue") == issue }
            .flatMap { it.links<XdUser>("mentionedUsers").toList() }.toList()
        issue.allMentionedUsers.setTo(users)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <V> XdEntity.member(name: String): V? =
        (this::class.memberProperties.firstOrNull { it.name == name } as KProperty1<XdEntity, V>?)?.get(this)

    private fun <T : XdEntity> XdEntity.links(name: String): XdMutableQuery<T> =
        member<XdMutableQuery<T>>(name) ?: throw IllegalArgumentException("$this has no link [$name]")

    private fun <T : XdEntity> XdMutableQuery<T>.setTo(targets: List<T>) {
        val current = toList()
        current.filter { it !in targets }.forEach { remove(it) }
        targets.distinct().filter { it !in current }.forEach { add(it) }
    }
}
