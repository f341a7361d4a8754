// Stand-in for the YouTrack host: the check of Quartz-style cron expressions (6 or 7 fields of cron characters).
package jetbrains.charisma.maintenance

import jetbrains.youtrack.core.LogicException

object CronValidator {
    private val FIELD = Regex("[0-9A-Za-z*?/,#LW-]+")

    fun assertValidCronExpression(expression: String?) {
        val fields = expression?.trim()?.split(Regex("\\s+")).orEmpty()
        if (fields.size !in 6..7 || !fields.all { FIELD.matches(it) }) {
            throw LogicException("Invalid cron expression: $expression")
        }
    }
}

val cronValidator: CronValidator get() = CronValidator
