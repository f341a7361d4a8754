/*
 * Open, mutable holder for one build's data. Every field starts as null, zero or false until it is
 * assigned.
 */
package jetbrains.youtrack.integration.build

open class CommonBuildDTO {
  var id: Long = 0
  var number: String? = null
  var status: BuildStatus? = null
  var relatedIssues: Set<String>? = null
  var start: Long? = null
  var type: BuildType? = null
  var branch: String? = null
  var defaultBranch: Boolean = false
}
