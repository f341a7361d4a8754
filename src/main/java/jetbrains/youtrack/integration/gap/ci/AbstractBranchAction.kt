/*
 * Maps a stored CI branch action onto a REST entity, exposing its options, texts and build-field
 * link through property delegates and copying them from an incoming entity in updateFrom. Read and
 * update rights come from the owning changes processor, or are granted when there is none.
 * branchAction builds the to-one link delegate from a processor to its branch action, deleting a
 * replaced action and writing the back-link. applyBranchAction reconciles a processor's current
 * action with the map a client sent, creating, updating or deleting it.
 */
package jetbrains.youtrack.integration.gap.ci

import javax.ws.rs.BadRequestException

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.charisma.customfields.complex.build.BuildProjectCustomField
import jetbrains.charisma.customfields.complex.common.BundleProjectCustomField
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
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adaptMapProp
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.gaprest.db.resource.ChildEntityResourceFactory
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.integration.gap.ChangesProcessor
import jetbrains.youtrack.integration.persistence.ci.XdAbstractBranchAction
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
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

    /**
     * The getter picks the wrapper class from the stored field's bundle, so a client reading the
     * link sees either a version field or a build field, never the plain bundle type.
     */
    var buildField: BundleProjectCustomField<*, *>? by nullableDelegate<BundleProjectCustomField<*, *>> {
        object : LinkDelegate<AbstractBranchAction<*>, BundleProjectCustomField<*, *>?>(LinkMetaData("buildField")) {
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

            /**
             * Null passes both nullable type checks and clears the link; any other
             * BundleProjectCustomField subtype is rejected with a 400 response.
             */
            override fun setValue(thisRef: AbstractBranchAction<*>, property: KProperty<*>, value: BundleProjectCustomField<*, *>?) {
                if (value !is BuildProjectCustomField?
                        && value !is VersionProjectCustomField?) {
                    throw BadRequestException()
                }
                thisRef.xdEntity.buildField = value?.xdEntity
            }
        }
    }
    /**
     * Supplied by subclasses; when it is null, isAccessible and canUpdate both return true.
     */
    abstract val buildProcessor: T?

    override fun updateFrom(that: Entity) {
        // Links go through applyLink and scalar options through apply; every exposed property,
        // including branchSpecification, is copied here.
        applyLink(that, AbstractBranchAction<*>::buildProcessingOption)
        apply(that, AbstractBranchAction<*>::processMatchingIssues)
        apply(that, AbstractBranchAction<*>::processRelatedIssues)
        apply(that, AbstractBranchAction<*>::relatedIssuesQueryFilter)
        apply(that, AbstractBranchAction<*>::addEachBuild)
        apply(that, AbstractBranchAction<*>::command)
        apply(that, AbstractBranchAction<*>::query)
        apply(that, AbstractBranchAction<*>::branchSpecification)
        applyLink(that, AbstractBranchAction<*>::buildField)
    }

    /**
     * Defers to the owning processor's canAccess, so a branch action is visible exactly when its
     * processor is.
     */
    protected override fun isAccessible(): Boolean =
        buildProcessor?.canAccess() ?: true

    override fun canUpdate(): Boolean = buildProcessor?.canUpdate() ?: true
}

/**
 * The LinkMetaData has no fixed name, so the association name is taken from the delegated
 * property; filter and ChildEntityResourceFactory are handed to the link metadata unchanged.
 */
inline fun <CHANGES_PROCESSOR : ChangesProcessor, reified BRANCH_ACTION : AbstractBranchAction<CHANGES_PROCESSOR>> branchAction(
        buildProcessorName: String,
        noinline filter: (CHANGES_PROCESSOR, Any) -> Boolean): LinkDelegate<CHANGES_PROCESSOR, BRANCH_ACTION?> =
        object : LinkDelegate<CHANGES_PROCESSOR, BRANCH_ACTION?>(LinkMetaData(null, ChildEntityResourceFactory(), filter)) {
            override fun getValue(thisRef: CHANGES_PROCESSOR, property: KProperty<*>): BRANCH_ACTION? =
                    AssociationSemantics.getToOne(thisRef.entity, name(property))?.let {
                        XodusDatabase.wrap<BRANCH_ACTION>(BRANCH_ACTION::class.java, it)
                    }

            override fun setValue(thisRef: CHANGES_PROCESSOR, property: KProperty<*>, value: BRANCH_ACTION?) {
                // Compares against the current action first: without the early return, assigning
                // the action already linked would delete it before relinking it.
                val oldValue = getValue(thisRef, property)
                if (value == oldValue) {
                    return
                }
                // The replaced action is owned by this processor and is deleted, not just
                // unlinked; assigning null deletes it and clears the association.
                oldValue?.delete()
                DirectedAssociationSemantics.setToOne(thisRef.entity, name(property), value?.entity)
                if (value != null) {
                    // Writes the back-link named buildProcessorName so the new action points at
                    // its processor.
                    DirectedAssociationSemantics.setToOne(value.entity, buildProcessorName, thisRef.entity)
                }
            }
        }

/**
 * Brings the branch action held in [property] in line with the one supplied by [that]:
 * creates it via [factory], updates it, or deletes it.
 */
fun <Processor : ChangesProcessor, Source : Entity, Type : AbstractBranchAction<Processor>>
        Source.applyBranchAction(that: Source, clazz: KClass<Type>, property: KMutableProperty1<Source, Type?>, factory: () -> Type) {
    // A source that does not carry the property leaves the existing action untouched.
    if (!that.provides(property)) return
    val source: Type? = property.get(this)
    // The nested action arrives as a raw map under the property's name; a missing key yields a
    // null target.
    val pojo = (that as POJO).map[property.name] as Map<String, Any?>?
    val target: Type? = pojo?.adaptMapProp(clazz.java, property)
    // Four cases: none before and none sent sets null; none before but one sent creates a fresh
    // action via factory and copies the sent fields into it; both present updates the existing
    // action in place, keeping its identity; existing but none sent deletes it.
    when {
        source == null -> if (target == null) {
            property.set(this, null)
        } else property.set(this, factory().apply { updateFrom(target) })
        target != null -> source.updateFrom(target)
        else -> source.delete()
    }
}
