/*
 * Runs every pull action of a list, one after another, in list order.
 */
package jetbrains.youtrack.integration.vcs

fun List<PullAction>.runAll() {
  forEach { it.runAction() }
}
