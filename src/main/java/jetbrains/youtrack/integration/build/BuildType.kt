/*
 * Pairs a build type's required id with an optional display name.
 */
package jetbrains.youtrack.integration.build

class BuildType(var id: String, var name: String?)
