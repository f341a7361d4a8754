// Stand-in for the YouTrack host: the REST entity of a user.
package jetbrains.charisma.persistence.user

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity

open class User : DatabaseEntity() {
    override val xdEntity: XdUser by entityDelegate()
}
