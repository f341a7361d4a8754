/*
 * Mutable holder that pairs a build type id with an optional name.
 */
package jetbrains.youtrack.integration.service.ci

class BuildType(var id: String, var name: String?)
