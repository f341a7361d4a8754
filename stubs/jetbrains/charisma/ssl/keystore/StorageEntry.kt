// Stand-in for the YouTrack host: the REST entity of a stored SSL key.
package jetbrains.charisma.ssl.keystore

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class StorageEntry : DatabaseEntity() {
    override val xdEntity: XdStorageEntry by entityDelegate()
}
