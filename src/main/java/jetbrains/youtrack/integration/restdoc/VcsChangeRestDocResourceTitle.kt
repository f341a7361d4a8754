/*
 * Supplies the fixed title of the issue VCS changes resource as a function with no arguments.
 */
package jetbrains.youtrack.integration.restdoc

internal object VcsChangeRestDocResourceTitle : () -> String {
    override fun invoke() = "Issue VCS Changes"
}
