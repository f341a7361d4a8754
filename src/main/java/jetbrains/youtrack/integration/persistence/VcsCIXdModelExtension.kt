/*
 * Adds build-server fields to builds, two notification flags to user profiles, and VCS-change
 * mention links to issues and articles. It does this by listing these externally declared
 * properties as type extensions of the persistent model. As a Spring component the class is picked
 * up as a model plugin, so the listed properties join the existing entity types rather than
 * forming new ones.
 */
package jetbrains.youtrack.integration.persistence

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.integration.notifications.fixInBuildNotificationsEnabled
import jetbrains.youtrack.integration.notifications.isCCCNotificationsEnabled
import jetbrains.youtrack.persistent.XdUserProfile
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModelPlugin
import org.springframework.stereotype.Component

@Component
class VcsCIXdModelExtension : XdModelPlugin {
    override val typeExtensions: List<KProperty1<out XdEntity, *>>
        get() = listOf<KProperty1<out XdEntity, *>>(
                XdBuild::server,
                XdBuild::buildTypeId,
                XdBuild::buildTypeName,
                XdBuild::buildId,
                XdBuild::branch,

                XdUserProfile::fixInBuildNotificationsEnabled,
                XdUserProfile::isCCCNotificationsEnabled,

                XdIssue::mentionedInVcsChanges,
                XdArticle::mentionedInVcsChanges
        )
}
