/*
 * Formats a failure message for a VCS item's user by joining each entity through
 * XdAbstractVcsItemLinkedEntityId; short is ignored.
 */
package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.exodus.entitystore.Entity

@Suppress("UNUSED_PARAMETER")
internal object XdAbstractVcsItemUserFailMessage : (List<Entity>, Boolean) -> String {
    override fun invoke(entities: List<Entity>, short: Boolean): String =
        "user for vcs item: ${entities.joinToString(transform = XdAbstractVcsItemLinkedEntityId) }"
}
