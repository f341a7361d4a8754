/*
 * A function object that sets the given `XdNoUserReason`'s `messageKey` to
 * `bitbucket.nouser.authors_do_not_match` when invoked.
 */
package jetbrains.youtrack.integration.persistence

internal object XdNoUserReasonBitbucketAuthorsDoNotMatchDeprecatedInit : (XdNoUserReason) -> Unit {
    override fun invoke(reason: XdNoUserReason) {
        reason.messageKey = "bitbucket.nouser.authors_do_not_match"
    }
}
