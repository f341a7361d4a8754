/*
 * Pull action that also exposes a result, which may be null.
 */
package jetbrains.youtrack.integration.vcs

interface ResultedPullAction<T> : PullAction {
  val result: T?
}
