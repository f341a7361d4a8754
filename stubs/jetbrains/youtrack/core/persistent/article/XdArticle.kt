// Stand-in for the YouTrack host: knowledge-base articles.
package jetbrains.youtrack.core.persistent.article

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

class XdArticle(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdArticle>("Article", TransientStoreContainer)

    var project by xdLink1(XdProject)
    var numberInProject by xdLongProp()
    var summary by xdStringProp()

    val idReadable: String get() = "${project.shortName}-A-$numberInProject"
}
