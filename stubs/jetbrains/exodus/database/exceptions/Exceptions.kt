// Stand-in for the YouTrack host: DNQ constraint exceptions.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.entitystore.Entity

open class DataIntegrityViolationException(message: String, val entity: Entity? = null) : RuntimeException(message)

class UserConstraintValidationException(message: String, entity: Entity? = null) : DataIntegrityViolationException(message, entity)

class NullPropertyException(entity: Entity, val propertyName: String) :
    DataIntegrityViolationException("Required property [$propertyName] of $entity is not set", entity)

class UniqueIndexViolationException(entity: Entity, val propertyName: String, value: Any?) :
    DataIntegrityViolationException("Property [$propertyName] of $entity must be unique, [$value] is already used", entity)

class CantRemoveEntityException(entity: Entity, message: String) : DataIntegrityViolationException(message, entity)

class ConstraintsValidationException(val causes: Set<DataIntegrityViolationException>) :
    RuntimeException(causes.joinToString("; ") { it.message ?: it.toString() }, causes.firstOrNull()) {
    constructor(vararg causes: DataIntegrityViolationException) : this(causes.toSet())
}
