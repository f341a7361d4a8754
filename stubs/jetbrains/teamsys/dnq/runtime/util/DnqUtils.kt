// Stand-in for the YouTrack host: the legacy DNQ helpers (the transient store, persistent ids).
package jetbrains.teamsys.dnq.runtime.util

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId

object DnqUtils {
    object TransientStore {
        /** Runs [block] in the current session; a new transaction shares the one in-memory session. */
        fun <T> transactional(isNew: Boolean = false, block: (TransientStoreSession) -> T): T = block(TransientStoreSession.current)
    }

    fun getTransientStore() = TransientStore

    fun toPersistentId(entity: Entity): EntityId = entity.id

    fun fromPersistentId(id: EntityId): Entity =
        TransientStoreSession.current.byId(id) ?: throw IllegalArgumentException("No entity $id")
}
