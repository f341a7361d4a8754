// Stand-in for the YouTrack host: the entity store's schema refactorings.
package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.TransientStoreSession

class TransientEntityStore {
    /** Deletes every entity of a type that the model no longer has. */
    fun deleteEntityTypeRefactoring(entityTypeName: String) {
        TransientStoreSession.current.allOfType(entityTypeName).forEach { it.delete() }
    }
}

val transientEntityStore = TransientEntityStore()
