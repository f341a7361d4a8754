/*
 * Reads and writes go to the changesProcessor given at construction, not to thisRef, so the
 * delegate must be built for the same processor it serves. Setting true stores skip = false, and a
 * stored skip = true reads back as false.
 */
package jetbrains.youtrack.integration.gap

import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData

import kotlin.reflect.KProperty

// Exposes the inverse of the entity's "skip lookup" flag.
class ChangesProcessorLookupIssuesInBranchNameDelegate(private val changesProcessor: ChangesProcessor, delegate: PropertyMetaData<ChangesProcessor, Boolean>) : PropertyDelegate<ChangesProcessor, Boolean>(delegate) {
    override fun getValue(thisRef: ChangesProcessor, property: KProperty<*>): Boolean {
        return !changesProcessor.xdEntity.skipLookupIssuesInBranchName
    }

    override fun setValue(thisRef: ChangesProcessor, property: KProperty<*>, value: Boolean) {
        changesProcessor.xdEntity.skipLookupIssuesInBranchName = !value
    }
}
