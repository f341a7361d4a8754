/*
 * Names the change's processor property as an object so beforeFlush can check isDefined against
 * it.
 */
package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import kotlin.reflect.KMutableProperty1

internal object XdVcsChangeProcessorProperty : KMutableProperty1<XdVcsChange, XdVcsChangeProcessor> by XdVcsChange::processor
