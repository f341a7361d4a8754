/*
 * The three outcomes a build can have. There is no in-progress value.
 */
package jetbrains.youtrack.integration.service.ci

enum class BuildStatus{
    SUCCESSFUL, CANCELLED, FAILED
}
