/*
 * Property-reference object for ChangesProcessor.lookupIssuesInBranchName. Get and set pass
 * through the inverting delegate, so a set here ends up in skipLookupIssuesInBranchName.
 */
package jetbrains.youtrack.integration.gap

import kotlin.jvm.internal.MutablePropertyReference1Impl

internal object ChangesProcessorLookupIssuesInBranchNameProperty : MutablePropertyReference1Impl(ChangesProcessor::class.java, "lookupIssuesInBranchName", "getLookupIssuesInBranchName()Z", 0) {
    public override fun get(receiver: Any?): Any? {
        return (receiver as ChangesProcessor).lookupIssuesInBranchName
    }

    public override fun set(receiver: Any?, value: Any?) {
        (receiver as ChangesProcessor).lookupIssuesInBranchName = (value as Boolean)
    }
}
