package jetbrains.youtrack.integration.gap.ci

import javax.ws.rs.BadRequestException

import jetbrains.charisma.customfields.complex.build.BuildProjectCustomField
import jetbrains.charisma.customfields.complex.common.BundleProjectCustomField
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.complex.version.VersionProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.integration.gap.ChangesProcessor
import jetbrains.youtrack.integration.persistence.ci.XdAbstractBranchAction
import kotlin.reflect.KProperty

@Suppress("LeakingThis")
abstract class AbstractBranchAction<T : ChangesProcessor> : DatabaseEntity(), Secured {
    override val xdEntity: XdAbstractBranchAction by entityDelegate(this)

    var buildProcessingOption: BuildProcessingOption? by directed_enum()

    var processMatchingIssues: Boolean by boolean()

    var processRelatedIssues: Boolean by boolean()

    var relatedIssuesQueryFilter: String? by string()

    var branchSpecification: String? by string()

    var addEachBuild: Boolean by boolean()
    var command: String? by string()
    var query: String? by string()

    var buildField: BundleProjectCustomField<*, *>? by nullableDelegate<BundleProjectCustomField<*, *>> {
        object : LinkDelegate(LinkMetaData("buildField")) {
            override fun getValue(thisRef: AbstractBranchAction<*>, property: KProperty<*>): BundleProjectCustomField<*, *>? {
                return thisRef.xdEntity.let {
                    it.buildField?.run {
                        // version bundles are exposed as version fields, everything else as build fields
                        if (bundle is XdProjectVersionsBundle) {
                            XodusDatabase.wrap(VersionProjectCustomField::class.java, entity)
                        } else {
                            XodusDatabase.wrap(BuildProjectCustomField::class.java, entity)
                        }
                    }
                }
            }

            override fun setValue(thisRef: AbstractBranchAction<*>, property: KProperty<*>, value: BundleProjectCustomField<*, *>?) {
                if (value !is BuildProjectCustomField?
                        && value !is VersionProjectCustomField?) {
                    throw BadRequestException()
                }
                thisRef.xdEntity.buildField = value?.xdEntity as XdBundleProjectCustomField?
            }
        }
    }
    abstract val buildProcessor: T?

    override fun updateFrom(that: Entity) {
        applyLink(this, that, AbstractBranchAction<*>::buildProcessingOption)
        apply(this, that, AbstractBranchAction<*>::processMatchingIssues)
        apply(this, that, AbstractBranchAction<*>::processRelatedIssues)
        apply(this, that, AbstractBranchAction<*>::relatedIssuesQueryFilter)
        apply(this, that, AbstractBranchAction<*>::addEachBuild)
        apply(this, that, AbstractBranchAction<*>::command)
        apply(this, that, AbstractBranchAction<*>::query)
        apply(this, that, AbstractBranchAction<*>::branchSpecification)
        applyLink(this, that,  AbstractBranchAction<*>::buildField)
    }

    protected open val isAccessible: Boolean
        get() = buildProcessor?.canAccess() ?: true

    override fun canUpdate(): Boolean = buildProcessor?.canUpdate() ?: true
}
