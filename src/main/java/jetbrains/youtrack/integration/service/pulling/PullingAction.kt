/*
 * Runs each pull action in list order by calling runAction on it.
 */
package jetbrains.youtrack.integration.service.pulling

import jetbrains.youtrack.integration.vcs.PullAction

fun List<PullAction>.runAll() = forEach { it.runAction() }
