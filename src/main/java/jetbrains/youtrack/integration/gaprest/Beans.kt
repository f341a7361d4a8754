/*
 * Looks up Spring beans by name through ServiceLocator on every access, since the inline getters
 * keep no value; a bean of another type fails at the cast.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator

internal inline val changesProcessorAwareCollection: ChangesProcessorAwareCollection
  get() = ServiceLocator.getBean("changesProcessorAwareCollection") as ChangesProcessorAwareCollection

internal inline val undefinedUserEntity: Entity
  get() = ServiceLocator.getBean("undefinedUser") as Entity
