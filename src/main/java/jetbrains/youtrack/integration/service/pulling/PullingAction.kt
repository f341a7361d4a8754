package jetbrains.youtrack.integration.service.pulling

fun List<PullAction>.runAll() = forEach { it.runAction() }
