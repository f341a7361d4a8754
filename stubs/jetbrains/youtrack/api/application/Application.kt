// Stand-in for the YouTrack host: the workflow rule engine switch.
package jetbrains.youtrack.api.application

import jetbrains.youtrack.spring.runtime.ServiceLocator

class RuleEngine {
    private val disabled = ThreadLocal.withInitial { 0 }

    fun isDisabled(): Boolean = disabled.get() > 0

    internal fun <T> disabledWhile(action: () -> T): T {
        disabled.set(disabled.get() + 1)
        try {
            return action()
        } finally {
            disabled.set(disabled.get() - 1)
        }
    }
}

/** The context in which workflows do not run. */
object RuleEngineDisabled

val ruleEngineDisabled: RuleEngineDisabled get() = RuleEngineDisabled

fun <T> RuleEngineDisabled.runWith(action: () -> T): T =
    (ServiceLocator.getBean("ruleEngine") as RuleEngine).disabledWhile(action)
