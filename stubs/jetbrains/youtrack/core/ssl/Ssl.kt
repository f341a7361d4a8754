// Stand-in for the YouTrack host: stored SSL keys and the trust store.
package jetbrains.youtrack.core.ssl

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdStringProp

class XdStorageEntry(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdStorageEntry>("StorageEntry", TransientStoreContainer)

    var name by xdStringProp()
}

class XdTrustStorage(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdTrustStorage>("TrustStorage", TransientStoreContainer)

    val entries: XdMutableQuery<XdStorageEntry> by xdLink0_N(XdStorageEntry)
}
