// Stand-in for the YouTrack host: teamsys EntityOperations helpers.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity

object EntityOperations {
    @JvmStatic
    fun isNew(entity: Entity?): Boolean = entity != null && TransientStoreSession.current.isNew(entity)

    @JvmStatic
    fun isRemoved(entity: Entity?): Boolean = entity == null || TransientStoreSession.current.isRemoved(entity)

    @JvmStatic
    fun remove(entity: Entity?) {
        if (entity == null) return
        entity.delete()
    }

    @JvmStatic
    fun equals(a: Any?, b: Any?): Boolean =
        if (a is Entity && b is Entity) a.id == b.id else a == b
}
