/*
 * Stores one change on a pull request as a persistent entity owned by the parent pull request's
 * changes link, with a required date, a required state and optional author data. Construction goes
 * through the companion's new, which stamps the date before the caller's init block runs. Each
 * flush then checks that the change names its author in some form.
 */
package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.persistent.lazyTransactionTimestamp
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredLongProp
import kotlinx.dnq.xdStringProp

class XdPullRequestChange(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPullRequestChange>("PullRequestChange", TransientStoreContainer) {
        /**
         * The date is assigned before init(), so an init block can still override it, while
         * callers that omit it still satisfy the required date property.
         */
        override fun new(init: XdPullRequestChange.() -> Unit) = super.new {
            date = lazyTransactionTimestamp
            init()
        }
    }

    val parent: XdPullRequest by xdParent(XdPullRequest::changes)

    var fetched: Long by xdLongProp()
    var date: Long by xdRequiredLongProp()

    var author: XdUser? by xdLink0_1(XdUser)
    var authorName: String? by xdStringProp()

    var noUserReason: XdNoUserReason? by xdLink0_1(XdNoUserReason)
    var noHubUserReason: XdNoUserReason? by xdLink0_1(XdNoUserReason)

    var state: XdPullRequestState by xdLink1(XdPullRequestState)

    // A change must be attributed somehow: by user, by name, or by a reason for having no user
    override fun beforeFlush() {
        super.beforeFlush()
        // Only noUserReason counts here: a change with just noHubUserReason fails, and an empty
        // authorName is treated the same as null.
        if (author == null && authorName.isNullOrEmpty() && noUserReason == null) {
            throw ConstraintsValidationException(UserConstraintValidationException("All author, authorName, noUserReason is not set"))
        }
    }
}
