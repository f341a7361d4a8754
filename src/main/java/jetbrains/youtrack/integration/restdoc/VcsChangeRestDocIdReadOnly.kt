/*
 * Always answers true, which marks the change `id` property read-only.
 */
package jetbrains.youtrack.integration.restdoc

internal object VcsChangeRestDocIdReadOnly : () -> Boolean {
    override fun invoke() = true
}
