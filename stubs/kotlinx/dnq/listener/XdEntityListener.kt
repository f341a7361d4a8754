// Stand-in for the YouTrack host: Xodus-DNQ entity listeners, called at flush for entities of a type and its subtypes.
package kotlinx.dnq.listener

import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

interface XdEntityListener<T : XdEntity> {
    fun addedSyncBeforeConstraints(added: T) {}
    fun addedSync(added: T) {}
    fun updatedSyncBeforeConstraints(old: T, current: T) {}
    fun updatedSync(old: T, current: T) {}
    fun removedSyncBeforeConstraints(removed: T) {}
}

fun <T : XdEntity> TransientChangesMultiplexer.addListener(entityType: XdEntityType<T>, listener: XdEntityListener<T>) =
    registerListener(entityType as XdEntityType<*>, listener as XdEntityListener<*>)


fun <T : XdEntity> XdEntityType<T>.addListener(listener: XdEntityListener<T>) = TransientChangesMultiplexer().addListener(this, listener)

