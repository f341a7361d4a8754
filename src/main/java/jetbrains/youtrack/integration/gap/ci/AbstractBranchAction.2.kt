package jetbrains.youtrack.integration.gap.ci

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adaptMapProp
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.ChildEntityResourceFactory
import jetbrains.youtrack.integration.gap.ChangesProcessor
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

inline fun <CHANGES_PROCESSOR : ChangesProcessor, reified BRANCH_ACTION : AbstractBranchAction<CHANGES_PROCESSOR>> branchAction(
        buildProcessorName: String,
        noinline filter: (CHANGES_PROCESSOR, Any) -> Boolean): LinkDelegate<CHANGES_PROCESSOR, BRANCH_ACTION?> =
        object : LinkDelegate<CHANGES_PROCESSOR, BRANCH_ACTION?>(LinkMetaData(null, ChildEntityResourceFactory(), filter)) {
            override fun getValue(thisRef: CHANGES_PROCESSOR, property: KProperty<*>): BRANCH_ACTION? =
                    AssociationSemantics.getToOne(thisRef.entity, name(property))?.let {
                        XodusDatabase.wrap<BRANCH_ACTION>(BRANCH_ACTION::class.java, it)
                    }

            override fun setValue(thisRef: CHANGES_PROCESSOR, property: KProperty<*>, value: BRANCH_ACTION?) {
                val oldValue = getValue(thisRef, property)
                if (value == oldValue) {
                    return
                }
                oldValue?.delete()
                DirectedAssociationSemantics.setToOne(thisRef.entity, name(property), value?.entity)
                if (value != null) {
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
    if (!that.provides(property)) return
    val source: Type? = property.get(this)
    val pojo = (that as POJO).map[property.name] as Map<String, Any?>?
    val target: Type? = pojo?.adaptMapProp(clazz.java, property)
    when {
        source == null -> if (target == null) {
            property.set(this, null)
        } else property.set(this, factory().apply { updateFrom(target) })
        target != null -> source.updateFrom(target)
        else -> source.delete()
    }
}
