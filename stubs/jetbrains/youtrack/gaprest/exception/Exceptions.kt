// Stand-in for the YouTrack host: validation of required REST properties.
package jetbrains.youtrack.gaprest.exception

import jetbrains.gap.resource.Entity
import javax.ws.rs.BadRequestException
import kotlin.reflect.KProperty1

/** 400 when [prop] of this entity has no value. */
fun <E : Entity> E.requireNotNull(prop: KProperty1<E, *>) {
    if (prop.get(this) == null) throw BadRequestException("${javaClass.simpleName}.${prop.name} is required")
}
