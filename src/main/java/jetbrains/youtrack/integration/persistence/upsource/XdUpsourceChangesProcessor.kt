/*
 * Stores, as an entity type named UpsourceChangesProcessor, the settings that link a project to an
 * Upsource project and hub resource, and fits them into the shared VCS change-processing base
 * class. A new processor starts enabled and works through the Upsource integration super user.
 * Only service or system accounts can see its changes. Missing, multiple and email-less users all
 * report the same Upsource reason, while the committers-group check reports a general VCS reason.
 */
package jetbrains.youtrack.integration.persistence.upsource

import jetbrains.charisma.user.integrationUser.XdUpsourceIntegrationUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

import mu.KLoggable

@ApiJsDocIgnore
class XdUpsourceChangesProcessor(entity: Entity) : XdVcsChangeProcessor(entity) {
    companion object : XdNaturalEntityType<XdUpsourceChangesProcessor>("UpsourceChangesProcessor", TransientStoreContainer), KLoggable {
        override val logger = logger()
    }

    var orphan by xdBooleanProp()

    var hash by xdStringProp()

    /**
     * Required property, so the entity type does not accept a processor without a resource key;
     * the key is also printed in logPrefix.
     */
    var upsourceHubResourceKey by xdRequiredStringProp()

    var upsourceHubResourceId by xdStringProp()

    var upsourceProjectName by xdStringProp()

    override fun constructor() {
        enabled = true
    }

    override fun correspondingSuperUser(): XdSuperUser {
        return XdUpsourceIntegrationUser.get()
    }

    /**
     * Uses the same check as isAccessible, so regular users never see changes through this
     * processor.
     */
    override fun canSeeChanges(user: XdUser): Boolean {
        return isAccessible(user)
    }

    override val NO_USER_REASON: XdNoUserReason
        get() = XdNoUserReason.UPSOURCE_NO_USER

    override val MULTI_USER_REASON: XdNoUserReason
        get() = XdNoUserReason.UPSOURCE_NO_USER

    override val NOT_COMMITER_USER_REASON: XdNoUserReason
        get() = XdNoUserReason.VCS_NOT_IN_COMMITTERS_GROUP

    override val NO_EMAIL_REASON: XdNoUserReason
        get() = XdNoUserReason.UPSOURCE_NO_USER

    /**
     * For example, project ABC, Upsource project core and key k1 give "Upsource Integration
     * [ABC<-core(k1)]: ". A null upsourceProjectName is printed as null.
     */
    override val logPrefix: String
        get() = "Upsource Integration [" + project.shortName + "<-" + upsourceProjectName + "(" + upsourceHubResourceKey + ")]: "

    override fun isAccessible(user: XdUser): Boolean {
        return user.isService || user.isSystem
    }
}
