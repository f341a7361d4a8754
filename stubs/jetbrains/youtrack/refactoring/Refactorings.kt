// Stand-in for the YouTrack host: data migrations (refactorings), run once each at start-up and remembered in the store.
package jetbrains.youtrack.refactoring

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdPropertyRegistry
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.any
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import kotlinx.dnq.xdRequiredStringProp
import mu.KLogger
import mu.KotlinLogging
import org.springframework.context.ApplicationContext
import kotlin.reflect.KProperty1

/** The store's record that a refactoring was applied, by its class name. */
class XdAppliedRefactoring(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAppliedRefactoring>("AppliedRefactoring", TransientStoreContainer)

    var name by xdRequiredStringProp(unique = true)
}

/** A data migration. The host calls [apply] once (in a transaction when [requireTnx]); it calls [markApplied] when done. */
abstract class XdRefactoring {
    protected val logger: KLogger = KotlinLogging.logger(javaClass.name)

    val name: String get() = javaClass.name

    abstract fun apply()

    open fun requireTnx(): Boolean = true

    fun markApplied() {
        XdAppliedRefactoring.new { name = this@XdRefactoring.name }
    }

    fun isApplied(): Boolean = XdAppliedRefactoring.filter { it.name eq name }.any()
}

/** A bean holding refactorings in the order they run. */
class RefactoringList {
    var refactorings: List<XdRefactoring> = emptyList()
}

/** A refactoring done batch after batch by a user job; the host runs the job at once, without its delays. */
abstract class UserJobRecursiveRefactoring : XdRefactoring() {
    abstract fun initCursor(): Long

    /** Processes up to [batchSize] items from [cursor]; returns the cursor after them. */
    abstract fun doAction(cursor: Long, batchSize: Long): Long

    abstract fun getKeyNameInitialDelay(): String
    abstract fun getKeyNameRecursiveDelay(): String
    abstract fun getKeyNameBatchSize(): String
    abstract fun getDefaultInitialDelay(): Long
    abstract fun getDefaultRecursiveDelay(): Long
    open fun getDefaultBatchSize(): Long = 100L

    override fun requireTnx(): Boolean = false

    override fun apply() {
        val batchSize = java.lang.Long.getLong(getKeyNameBatchSize(), getDefaultBatchSize())
        var cursor = initCursor()
        while (true) {
            val next = doAction(cursor, batchSize)
            if (next == cursor) break
            cursor = next
        }
        transactional { markApplied() }
    }
}

/** Links every issue and article that a provider mentions back to the provider, through the backward properties. */
abstract class RefactoringBidirectionalMentions<T : XdEntity> : XdRefactoring() {
    abstract val backwardIssueProperty: KProperty1<XdIssue, XdMutableQuery<T>>
    abstract val backwardArticleProperty: KProperty1<XdArticle, XdMutableQuery<T>>
    abstract val mentionProviders: XdQuery<T>

    override fun apply() {
        val issueLink = forwardLink(XdIssue::class.java, backwardIssueProperty)
        val articleLink = forwardLink(XdArticle::class.java, backwardArticleProperty)
        mentionProviders.toList().forEach { provider ->
            provider.entity.getLinks(issueLink).forEach { backwardIssueProperty.get(it.toXd()).add(provider) }
            provider.entity.getLinks(articleLink).forEach { backwardArticleProperty.get(it.toXd()).add(provider) }
        }
        markApplied()
    }

    /** The provider's link whose other end is [backward]. */
    private fun forwardLink(owner: Class<*>, backward: KProperty1<*, *>): String =
        XdPropertyRegistry.meta(owner, XdPropertyRegistry.dbNameOf(backward))?.opposite?.dbName
            ?: throw IllegalStateException("$backward is not a two-way link")
}

private val hostLogger = KotlinLogging.logger("jetbrains.youtrack.refactoring")

/** The plugin's refactorings as the host finds them: each RefactoringList bean in its order, then the refactoring beans. */
fun pluginRefactorings(context: ApplicationContext): List<XdRefactoring> =
    context.getBeansOfType(RefactoringList::class.java).values.flatMap { it.refactorings } +
        context.getBeansOfType(XdRefactoring::class.java).values

/** Runs each refactoring that the store has not seen applied, as YouTrack does at start-up. */
fun runRefactorings(context: ApplicationContext) {
    for (refactoring in pluginRefactorings(context)) {
        if (transactional { refactoring.isApplied() }) continue
        hostLogger.info { "Applying refactoring ${refactoring.name}" }
        if (refactoring.requireTnx()) transactional { refactoring.apply() } else refactoring.apply()
    }
}
