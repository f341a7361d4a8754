// Stand-in for the YouTrack host: teamsys association helpers (raw property and link access by name).
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity

object AssociationSemantics {
    @JvmStatic
    fun getToOne(source: Entity?, linkName: String): Entity? = source?.getLink(linkName)
}

object DirectedAssociationSemantics {
    @JvmStatic
    fun setToOne(source: Entity?, linkName: String, target: Entity?) {
        source?.setLink(linkName, target)
    }
}

object PrimitiveAssociationSemantics {
    @JvmStatic
    fun get(entity: Entity?, propertyName: String, nullValue: Any?): Any? =
        entity?.getProperty(propertyName) ?: nullValue

    @JvmStatic
    fun <T> get(entity: Entity?, propertyName: String, @Suppress("UNUSED_PARAMETER") propertyType: Class<T>, nullValue: Any?): Any? =
        entity?.getProperty(propertyName) ?: nullValue

    @JvmStatic
    fun set(entity: Entity?, propertyName: String, value: Comparable<*>?) {
        if (entity == null) return
        if (value == null) entity.deleteProperty(propertyName) else entity.setProperty(propertyName, value)
    }
}
