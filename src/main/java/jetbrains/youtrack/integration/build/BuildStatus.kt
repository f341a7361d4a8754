/*
 * Enumerates the two outcomes a build can report: successful or failed.
 */
package jetbrains.youtrack.integration.build

enum class BuildStatus {
  SUCCESSFUL,
  FAILED
}
