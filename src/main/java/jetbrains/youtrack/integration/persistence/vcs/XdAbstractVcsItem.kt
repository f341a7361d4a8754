/*
 * Defines the abstract persistent entity behind VCS changes such as commits and pull requests. It
 * is registered in the transient store and exposes author, text and branch as read-only properties
 * in workflow scope. It also holds mention links to issues, users and articles. Subclasses must
 * supply the processor and the issue, so every concrete change is tied to both.
 */
package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.Access
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiProperty
import jetbrains.youtrack.core.annotations.ApiPropertyAccess
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.persistent.XdMentionsProvider
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.mentionedInVcsChanges
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredDateTimeProp
import kotlinx.dnq.xdStringProp

@Suppress("unused", "UNUSED_PARAMETER")
@ApiClass
@ApiDoc("Represents VCS-related items such as commits and pull requests.")
@ApiVisualIgnore
abstract class XdAbstractVcsItem(entity: Entity) : XdEntity(entity), XdMentionsProvider {
  /**
   * Type descriptor named "AbstractVcsItem"; queries over every VCS item subtype go through it.
   */
  companion object : XdNaturalEntityType<XdAbstractVcsItem>("AbstractVcsItem", TransientStoreContainer)

  @ApiProperty(access = ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R))
  @ApiDoc("The name of the change author, as returned by the VCS.")
  @ApiSince("2018.1.38923")
  var userName by xdStringProp()

  // deleting a user that is still linked here fails with a per-type message
  @ApiProperty(access = ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R))
  @ApiDoc("The user who authored the VCS change.")
  @ApiSince("2018.1.38923")
  var user by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.FAIL_PER_TYPE(XdAbstractVcsItemUserFailMessage))

  /**
   * Both reason links point at the same entity type but are set separately, and either may be
   * null.
   */
  var noUserReason by xdLink0_1(XdNoUserReason)
  var noHubUserReason by xdLink0_1(XdNoUserReason)

  /**
   * Abstract, so each subclass declares how its processor link is stored.
   */
  abstract var processor: XdVcsChangeProcessor

  /**
   * Required, so saving an item without a date fails the transaction's constraint check.
   */
  var date by xdRequiredDateTimeProp()

  /**
   * Shown to the API as "text" but stored in the blob property "comment", so long messages are not
   * kept as a plain string property.
   */
  @ApiProperty(access = ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R), name = "text", dbName = "comment")
  @ApiDoc("The commit message or pull request description that was provided when the change was applied to the VCS.")
  @ApiSince("2018.1.38923")
  var text by xdBlobStringProp("comment")

  @ApiProperty(access = ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R))
  @ApiDoc("The name of the branch that the VCS change was committed to.")
  @ApiSince("2018.1.38923")
  var branch by xdStringProp()
  /**
   * Not exposed through the API; an unset value reads as 0.
   */
  var files by xdIntProp()

  /**
   * Final, so no subtype can switch off Markdown handling of the text.
   */
  final override fun getUsesMarkdown(): Boolean {
    return true
  }

  /**
   * Paired with the issue's mentionedInVcsChanges, so the link is visible from both sides; CLEAR
   * on both ends means deleting either one only drops the link.
   */
  open val mentionedIssues by xdLink0_N(XdIssue::mentionedInVcsChanges, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)

  //@formatter:off
  open val mentionedUsers by xdLink0_N(XdUser, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR)
  //@formatter:on

  open val mentionedArticles by xdLink0_N(
    XdArticle::mentionedInVcsChanges, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CLEAR
  )

  /**
   * Each subclass decides which issue it resolves to.
   */
  abstract val issue: XdIssue

  @ApiMethod(scopes = [])
  @ApiJsDocIgnore
  open fun deletePermanently() {
    // Deleting applies the link policies above: mention links are cleared and nothing else is
    // removed.
    this.delete()
  }
}
