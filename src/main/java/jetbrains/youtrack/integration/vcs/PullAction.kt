/*
 * Two-step pull job: process runs only if tryPrepare returns true.
 */
package jetbrains.youtrack.integration.vcs

interface PullAction {

  fun tryPrepare(): Boolean

  fun process()

  fun runAction() {
    if (tryPrepare()) {
      process()
    }
  }
}
