// Stand-in for the YouTrack host: the transient store container (the one in-memory store).
package jetbrains.youtrack.core

import kotlinx.dnq.store.container.StoreContainer

object TransientStoreContainer : StoreContainer
