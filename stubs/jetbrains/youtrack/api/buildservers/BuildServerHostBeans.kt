// Stand-in for the YouTrack host: the host beans that build-server mappings use.
package jetbrains.youtrack.api.buildservers

import jetbrains.charisma.parser.search.QueryBuilderProvider
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class BuildServerHostBeans {
    @Bean open fun queryBuilderProvider() = QueryBuilderProvider()
}
