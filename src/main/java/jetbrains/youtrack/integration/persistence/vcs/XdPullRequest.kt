/*
 * Defines the persistent pull request entity, which holds an id, title, optional fetch time and
 * state, and links to a VCS change processor, its changes and exactly one issue. Creation goes
 * through the companion's new, which stamps the date from the transaction timestamp before running
 * the caller's init, while constructor sets the initial state. Access checks delegate to each
 * processor's canSeeChanges. Extensions on XdIssue expose the issue's side of the link and an
 * imported-pull-request flag.
 */
package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.Access
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiProperty
import jetbrains.youtrack.core.annotations.ApiPropertyAccess
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.persistent.lazyTransactionTimestamp
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLink1_N_opposite_single
import kotlinx.dnq.xdLink1_opposite_multi
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredStringProp
import org.joda.time.DateTime
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N

/**
 * Represents a PullRequest.
 */
@ApiClass
@ApiVisualIgnore
@ApiDoc("Represents a pull or merge request that is attached to an issue.")
@ApiSince("2020.3")
class XdPullRequest(entity: Entity) : XdAbstractVcsItem(entity) {
    companion object : XdNaturalEntityType<XdPullRequest>(
        "PullRequest",
        TransientStoreContainer
    ) {
        /**
         * date is assigned before init runs, so a date set inside the caller's block overwrites
         * the transaction timestamp.
         */
        override fun new(init: XdPullRequest.() -> Unit): XdPullRequest {
            return super.new {
                date = DateTime(lazyTransactionTimestamp)
                init()
            }
        }

        /**
         * Returns true once any processor lets the user see changes; an empty iterable yields
         * false.
         */
        fun canAccess(user: XdUser, processors: Iterable<XdVcsChangeProcessor>): Boolean {
            return processors.any { it.canSeeChanges(user) }
        }

    }

    @ApiDoc("A unique identifier.")
    @ApiProperty(access = ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R))
    var id by xdRequiredStringProp()

    @ApiDoc("The title of the pull request.")
    @ApiProperty(access = ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R))
    var title by xdRequiredStringProp()

    @ApiDoc("The date when the pull request was retrieved from the VCS change processor.")
    @ApiProperty(access = ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R))
    var fetched by xdNullableLongProp()

    @ApiDoc("The state of the pull request.")
    @ApiProperty(access = ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R))
    var state by xdLink1(XdPullRequestState)

    @ApiDoc("The processor for VCS changes that transmitted information about the pull request.")
    @ApiProperty(access = ApiPropertyAccess(scope = ApiScope.WORKFLOW, access = Access.R))
    override var processor by xdLink1(
        XdVcsChangeProcessor,
        onTargetDelete = OnDeletePolicy.CASCADE
    )

    /**
     * Deleting a pull request fails while changes still point to it, and deleting a change only
     * removes it from this link.
     */
    val changes by xdLink1_N_opposite_single(
        XdPullRequestChange::parent,
        onDelete = OnDeletePolicy.FAIL,
        onTargetDelete = OnDeletePolicy.CLEAR
    )

    /**
     * Deleting the issue cascades to this pull request, while deleting the pull request only
     * clears it from the issue's list.
     */
    override var issue by xdLink1_opposite_multi(
        XdIssue::pullRequests,
        onDelete = OnDeletePolicy.CLEAR,
        onTargetDelete = OnDeletePolicy.CASCADE
    )

    /**
     * Unlike the companion check, this consults only this pull request's own processor.
     */
    fun canAccess(user: XdUser): Boolean {
        return processor.canSeeChanges(user)
    }

    /**
     * A newly created pull request starts in the OPEN state.
     */
    override fun constructor() {
        state = XdPullRequestState.OPEN
    }
}

/**
 * Deleting an issue deletes its pull requests, and deleting a pull request clears it from this
 * query.
 */
val XdIssue.pullRequests: XdMutableQuery<XdPullRequest> by xdLink0_N(
    XdPullRequest::issue, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR
)

/**
 * Flag on the issue, stored under a literal property name that includes the escaped dollar signs.
 */
var XdIssue.hasImportedPullRequests: Boolean by xdBooleanProp("\$\$hasImportedPullRequests\$\$")
