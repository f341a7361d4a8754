/*
 * A pull action that also offers a result of type T, which may be null.
 */
package jetbrains.youtrack.integration.service.pulling

import jetbrains.youtrack.integration.vcs.PullAction

interface ResultedPullAction<T> : PullAction {
    fun getResult(): T?
}
