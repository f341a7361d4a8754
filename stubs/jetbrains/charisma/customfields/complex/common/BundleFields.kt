// Stand-in for the YouTrack host: project fields over a bundle, stored and as REST entities.
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.main.entityDelegate
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink1

open class XdBundleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdBundleProjectCustomField>("BundleProjectCustomField", TransientStoreContainer)

    var bundle by xdLink1(XdBundle)
}

/** A project field over a bundle of [V] values, as REST shows it. */
abstract class BundleProjectCustomField<V, B> : DatabaseEntity() {
    override val xdEntity: XdBundleProjectCustomField by entityDelegate()
}
