/*
 * Always answers true, which marks the author `id` property read-only.
 */
package jetbrains.youtrack.integration.restdoc

internal object VcsChangeRestDocAuthorIdReadOnly : () -> Boolean {
    override fun invoke() = true
}
