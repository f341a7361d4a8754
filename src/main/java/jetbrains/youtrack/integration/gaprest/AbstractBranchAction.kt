/*
 * Exposes a stored branch action as a REST entity. The flag and text properties map to the
 * underlying XdAbstractBranchAction, and buildField wraps the stored custom field entity.
 * updateFrom copies each of these properties from an incoming entity, and access checks defer to
 * the linked processor.
 */
package jetbrains.youtrack.integration.gaprest

import jetbrains.charisma.customfields.complex.build.BuildProjectCustomField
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
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.integration.persistence.builds.XdAbstractBranchAction
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty

abstract class AbstractBranchAction : DatabaseEntity(), Secured {
  /**
   * Converts the generic entity to its typed form on each read; the buildField delegate reads and
   * writes through it.
   */
  override val xdEntity: XdAbstractBranchAction
    get() = entity.toXd()

  var processRedBuilds: Boolean by boolean()

  var processMatchingIssues: Boolean by boolean()

  var processRelatedIssues: Boolean by boolean()

  var addEachBuild: Boolean by boolean()

  var command: String? by string()

  var query: String? by string()

  var buildProcessor by directed(ChangesProcessor::class)
  /**
   * Custom link delegate: reading returns null when no field is stored and otherwise wraps the raw
   * entity as a BuildProjectCustomField; writing stores the given field's xdEntity, or null when
   * given null.
   */
  var buildField by nullableDelegate {
    object : LinkDelegate<AbstractBranchAction, BuildProjectCustomField>(LinkMetaData("buildField")) {
      override fun getValue(thisRef: AbstractBranchAction, property: KProperty<*>): BuildProjectCustomField? =
          thisRef.xdEntity.buildField.let {
            if (it == null) null
            else XodusDatabase.wrap(BuildProjectCustomField::class.java, it.entity)
          }

      override fun setValue(thisRef: AbstractBranchAction, property: KProperty<*>, value: BuildProjectCustomField?) {
        thisRef.xdEntity.buildField = value?.xdEntity
      }
    }
  }

  /**
   * Copies the six plain properties and the buildField link from that; buildProcessor is not
   * copied here.
   */
  override fun updateFrom(that: Entity) {
    apply(that, AbstractBranchAction::processRedBuilds)
    apply(that, AbstractBranchAction::processMatchingIssues)
    apply(that, AbstractBranchAction::processRelatedIssues)
    apply(that, AbstractBranchAction::addEachBuild)
    apply(that, AbstractBranchAction::command)
    apply(that, AbstractBranchAction::query)
    applyLink(that, AbstractBranchAction::buildField)
  }

  /**
   * With no processor linked both checks grant access; otherwise the processor's own answer is
   * used.
   */
  override fun canAccess() = buildProcessor?.canAccess() ?: true
  override fun canUpdate() = buildProcessor?.canUpdate() ?: true
}
