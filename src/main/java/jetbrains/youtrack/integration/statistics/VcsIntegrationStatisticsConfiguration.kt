/*
 * Registers four Spring beans, each a StatisticsFeatureDescription with the first argument
 * "ytsa_vcs" and a separate feature key, three for VcsChange events and one for
 * findChangesForManAttach.
 */
package jetbrains.youtrack.integration.statistics

import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class VcsIntegrationStatisticsConfiguration {

    @Bean
    open fun vcsChangeHasCommand() = StatisticsFeatureDescription("ytsa_vcs", "VcsChange.hasCommand")

    @Bean
    open fun vcsChangeCreated() = StatisticsFeatureDescription("ytsa_vcs", "VcsChange.changeCreated")

    @Bean
    open fun vcsChangeProcessed() = StatisticsFeatureDescription("ytsa_vcs", "VcsChange.changeProcessed")

    @Bean
    open fun findChangesForManAttach() = StatisticsFeatureDescription("ytsa_vcs", "findChangesForManAttach")
}
