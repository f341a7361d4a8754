package jetbrains.youtrack.integration.build

import jetbrains.youtrack.api.buildservers.BuildsProvider

import org.springframework.stereotype.Component

@Component("buildsProvider")
class BuildsProviderImpl : BuildsProvider {

  override fun getBuildPlaceholder(): String {
    return BUILD
  }

  override fun getBuildTimePlaceholder(): String {
    return BUILD_TIME
  }

  override fun getPrevBuildTimePlaceholder(): String {
    return PREV_BUILD_TIME
  }

  val defaultBuildMappingQuery: String
    get() = DEFAULT_QUERY

  companion object {
    private val BUILD = "\${build}"
    private val BUILD_TIME = "\${build.time}"
    private val PREV_BUILD_TIME = "\${prev.build.time}"
    private val DEFAULT_QUERY = "State: Fixed State: Verified resolved date: $PREV_BUILD_TIME .. $BUILD_TIME"
  }
}
