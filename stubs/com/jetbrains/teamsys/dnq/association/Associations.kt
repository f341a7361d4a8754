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

    /** The value, or [nullValue], as [propertyType] (a number is converted to it). */
    @JvmStatic
    fun <T> get(entity: Entity?, propertyName: String, propertyType: Class<T>, nullValue: Any?): Any? {
        val value = entity?.getProperty(propertyName) ?: nullValue
        if (value !is Number) return value
        return when ((propertyType as Class<*>).kotlin.javaObjectType) {
            java.lang.Byte::class.java -> value.toByte()
            java.lang.Short::class.java -> value.toShort()
            java.lang.Integer::class.java -> value.toInt()
            java.lang.Long::class.java -> value.toLong()
            else -> value
        }
    }

    @JvmStatic
    fun set(entity: Entity?, propertyName: String, value: Comparable<*>?) {
        if (entity == null) return
        if (value == null) entity.deleteProperty(propertyName) else entity.setProperty(propertyName, value)
    }
}
