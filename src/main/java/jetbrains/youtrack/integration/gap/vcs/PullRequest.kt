/*
 * Exposes a stored pull request as a REST resource backed by an XdPullRequest. Most properties are
 * read from that entity through metadata delegates. Author, title and text previews, url and
 * processor are computed on each read from the entity, its linked issue and its processor. Access
 * is checked for the logged-in user.
 */
package jetbrains.youtrack.integration.gap.vcs

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.main.long_nullable
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.TransactionTracking
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.long
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.text
import jetbrains.youtrack.api.service.markupRenderFactory
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.integration.gap.ChangesProcessor
import jetbrains.youtrack.integration.gap.changesProcessorAwareCollection
import jetbrains.youtrack.integration.gap.wrapAsVcsUnresolvedUser
import jetbrains.youtrack.integration.persistence.vcs.XdAbstractVcsItem
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.service.urlProvider

import kotlinx.dnq.util.dbName

open class PullRequest() : DatabaseEntity(), TransactionTracking {
  override val xdEntity: XdPullRequest by entityDelegate()

  // Falls back to an unresolved VCS user when the author has no account
  open val author: User by readOnlyDelegate<User> {
    val user = xdEntity.user
    ((user?.let { XodusDatabase.wrap(User::class.java, it.entity) }) ?: xdEntity.userName.wrapAsVcsUnresolvedUser())
  }


  /**
   * Yields 0 when no reason is stored, otherwise that reason's code, so the value is never null.
   */
  val userNotFoundReason: Byte by readOnlyDelegate<Byte> {
    (noUserReason?.code ?: 0)
  }


  val hubUserNotFoundReason: Byte by readOnlyDelegate<Byte> {
    (noHubUserReason?.code ?: 0)
  }


  val noUserReason: NoUserReason? by directed_enum(NoUserReason::class.java)

  val noHubUserReason: NoUserReason? by directed_enum(NoUserReason::class.java)

  /**
   * Backed by the stored field named "id" rather than by the property name.
   */
  val idExternal: String? by string().by("id")


  val date: Long by long()


  val fetched: Long? by long_nullable()


  val title: String? by string()


  open val titlePreview: String by readOnlyDelegate<String> {
    // The linked issue, if any, is passed as the rendering context for the title markup.
    markupRenderFactory.createBuilder().contextTextContainer(issue?.xdEntity).render(title)
  }


  /**
   * The processor supplies both the url provider and the argument passed to it, alongside the
   * entity being linked.
   */
  val url: String by readOnlyDelegate<String> {
    val processor = xdEntity.processor
    processor.urlProvider.urlOf(processor, xdEntity)
  }


  /**
   * The column name comes from XdAbstractVcsItem.text's database name, so it follows the
   * persistent class.
   */
  val text: String? by text().by(XdAbstractVcsItem::text.dbName)


  open val textPreview: String by readOnlyDelegate<String> {
    // Unlike titlePreview, this rendering applies noHtml().
    markupRenderFactory.createBuilder().noHtml().contextTextContainer(issue?.xdEntity).render(text)
  }


  val branch: String? by string()


  val files: Int by integer()


  var issue: Issue? by directed(Issue::class.java)

  open val processor: ChangesProcessor by readOnlyDelegate<ChangesProcessor> {
    // Wraps the entity's raw processor through changesProcessorAwareCollection instead of
    // returning it directly.
    changesProcessorAwareCollection.wrap(xdEntity.processor)
  }


  /**
   * Access is decided by the persistent entity for the current logged-in user.
   */
  override fun isAccessible(): Boolean =
    xdEntity.canAccess(loggedInUser)
}
