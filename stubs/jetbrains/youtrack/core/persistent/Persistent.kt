// Stand-in for the YouTrack host: listeners that register themselves for their entity type, and mention providers.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import java.lang.reflect.ParameterizedType
import kotlin.reflect.full.companionObjectInstance

/** A listener bean; it registers itself for the entity type given as its type argument. */
abstract class SelfRegisteredXdListener<T : XdEntity> : XdEntityListener<T> {
    init {
        var c: Class<*> = javaClass
        while (c.superclass != SelfRegisteredXdListener::class.java) c = c.superclass
        val entityClass = (c.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
        @Suppress("UNCHECKED_CAST")
        val type = entityClass.kotlin.companionObjectInstance as XdEntityType<T>
        TransientChangesMultiplexer().addListener(type, this)
    }
}

/** An entity whose text may mention issues, users and articles. */
interface XdMentionsProvider {
    fun getUsesMarkdown(): Boolean
}
