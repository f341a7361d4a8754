// Stand-in for the YouTrack host: bundles of field values (builds, versions) and their elements.
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

abstract class XdBundle(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBundle>("Bundle", TransientStoreContainer)

    var name by xdStringProp()
}

/** A bundle whose elements are entities of [elementType]. */
abstract class XdElementsBundle<T : XdField>(entity: Entity, private val elementType: XdEntityType<T>) : XdBundle(entity) {
    val elements: List<T> get() = elementType.asSequence().filter { it.bundle == this }.toList()

    fun findOrCreateElement(name: String): T =
        elements.firstOrNull { it.name == name } ?: elementType.new { this.name = name; bundle = this@XdElementsBundle }
}

class XdBuildsBundle(entity: Entity) : XdElementsBundle<XdBuild>(entity, XdBuild) {
    companion object : XdNaturalEntityType<XdBuildsBundle>("BuildBundle", TransientStoreContainer)
}

class XdProjectVersionsBundle(entity: Entity) : XdElementsBundle<XdProjectVersion>(entity, XdProjectVersion) {
    companion object : XdNaturalEntityType<XdProjectVersionsBundle>("VersionBundle", TransientStoreContainer)
}

/** An element of a bundle: a value of the fields over that bundle. */
abstract class XdField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdField>("Field", TransientStoreContainer)

    var name by xdRequiredStringProp()
    var bundle by xdLink1(XdBundle, onTargetDelete = OnDeletePolicy.CASCADE)
}

class XdBuild(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdBuild>("Build", TransientStoreContainer)

    var assembleDate by xdNullableLongProp()
}

class XdProjectVersion(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdProjectVersion>("ProjectVersion", TransientStoreContainer)
}
