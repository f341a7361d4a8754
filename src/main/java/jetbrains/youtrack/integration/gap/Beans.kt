/*
 * Top-level property that looks up the changesProcessorAwareCollection bean through ServiceLocator
 * on every read.
 */
package jetbrains.youtrack.integration.gap

import jetbrains.youtrack.spring.runtime.ServiceLocator

val changesProcessorAwareCollection: ChangesProcessorAwareCollection
	get() = ServiceLocator.getBean("changesProcessorAwareCollection") as ChangesProcessorAwareCollection
