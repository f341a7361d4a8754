// Stand-in for the YouTrack host: Xodus-DNQ singleton entity type (one entity, created at first get()).
package kotlinx.dnq.singleton

import jetbrains.exodus.database.TransientStoreSession
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.store.container.StoreContainer

abstract class XdSingletonEntityType<T : XdEntity>(entityType: String, storeContainer: StoreContainer? = null) :
    XdNaturalEntityType<T>(entityType, storeContainer) {

    protected abstract fun T.initSingleton()

    fun get(): T {
        val session = TransientStoreSession.current
        synchronized(this) {
            session.allOfType(entityType).firstOrNull()?.let { return wrap(it) }
            return session.untracked {
                wrap(session.newEntity(entityType)).apply { constructor(); initSingleton() }
            }
        }
    }
}
