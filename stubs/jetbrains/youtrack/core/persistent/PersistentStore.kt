// Stand-in for the YouTrack host: the persistent entity store under the transient one.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl

val persistentEntityStore = PersistentEntityStoreImpl()
