// Stand-in for the YouTrack host: what flush does (beforeFlush, delete policies, constraints, listeners).
package kotlinx.dnq

import jetbrains.exodus.database.SnapshotEntity
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.exceptions.CantRemoveEntityException
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.exodus.database.exceptions.UniqueIndexViolationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import jetbrains.exodus.query.valuesEqual
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.listener.XdEntityListener

/**
 * Order: beforeFlush of new/changed entities and delete policies (CASCADE, CLEAR), repeated until stable;
 * the *SyncBeforeConstraints listeners; constraints (FAIL policies, required, unique) -> ConstraintsValidationException;
 * links to deleted entities are dropped; the *Sync listeners. The session then forgets the change record.
 */
object XdFlush {
    /** Host machinery run at flush: after the first beforeFlush round (workflow rules), and after the listeners (events). */
    val beforeConstraints = java.util.concurrent.CopyOnWriteArrayList<(TransientStoreSession) -> Unit>()
    val afterListeners = java.util.concurrent.CopyOnWriteArrayList<(TransientStoreSession) -> Unit>()

    fun flush(s: TransientStoreSession) {
        if (!s.hasChanges()) return
        settle(s)
        beforeConstraints.forEach { it(s) }
        val added = s.createdEntities.filter { !it.removed }
        val updated = s.changedEntities.filter { !s.isNew(it) }
        val removed = s.removedEntities.filter { it !in s.createdEntities }
        notify(added, updated, removed, beforeConstraints = true)
        settle(s)
        checkConstraints(s)
        dropLinksToRemoved(s)
        notify(
            s.createdEntities.filter { !it.removed },
            s.changedEntities.filter { !s.isNew(it) },
            s.removedEntities.filter { it !in s.createdEntities },
            beforeConstraints = false
        )
        afterListeners.forEach { it(s) }
    }

    private fun metaOf(entity: Entity, linkName: String): XdPropertyMeta? {
        val cls = XdModel.classOf(entity) ?: return null
        if (XdPropertyRegistry.meta(cls, linkName) == null) runCatching { XdModel.wrapOrNull(entity) }
        return XdPropertyRegistry.meta(cls, linkName)
    }

    /** Live entities linking to [target], with the link name. */
    private fun inbound(s: TransientStoreSession, target: TransientEntity): List<Pair<TransientEntity, String>> =
        s.entityTypes().toList().asSequence().flatMap { s.allOfType(it) }.flatMap { e ->
            e.getLinkNames().filter { name -> e.getLinks(name).any { it.id == target.id } }.map { e to it }
        }.toList()

    private fun isTwoWay(source: Entity, linkName: String, target: Entity, meta: XdPropertyMeta?): Boolean {
        if (meta?.opposite != null) return true
        val cls = XdModel.classOf(target) ?: return false
        return XdPropertyRegistry.metasOf(cls).any { m -> m.opposite != null && runCatching { m.opposite.dbName == linkName }.getOrDefault(false) &&
            target.getLinks(m.dbName).any { it.id == source.id } }
    }

    private fun targetPolicy(source: Entity, linkName: String, target: Entity): OnDeletePolicy {
        val meta = metaOf(source, linkName) ?: return OnDeletePolicy.CLEAR
        return meta.onTargetDelete ?: if (isTwoWay(source, linkName, target, meta)) OnDeletePolicy.CLEAR else OnDeletePolicy.FAIL
    }

    /** beforeFlush and CASCADE/CLEAR policies until nothing changes any more. */
    private fun settle(s: TransientStoreSession) {
        val seen = HashMap<TransientEntity, Long>()
        val handled = HashSet<TransientEntity>()
        repeat(1000) {
            var progress = false
            val pending = (s.createdEntities + s.changedEntities).distinct()
                .filter { !it.removed && (seen[it] ?: -1L) < it.modCount }
            for (e in pending) {
                seen[e] = e.modCount
                val xd = XdModel.wrapOrNull(e) ?: continue
                xd.beforeFlush()
                progress = true
            }
            for (e in s.removedEntities.filter { handled.add(it) }) {
                progress = true
                for (name in e.getLinkNames()) {
                    val meta = metaOf(e, name)
                    if (meta?.onDelete == OnDeletePolicy.CASCADE) e.getLinks(name).forEach { t -> (t as TransientEntity).takeIf { !it.removed }?.delete() }
                }
                for ((source, name) in inbound(s, e)) {
                    when (targetPolicy(source, name, e)) {
                        OnDeletePolicy.CASCADE -> source.delete()
                        OnDeletePolicy.CLEAR -> source.deleteLink(name, e)
                        else -> {}
                    }
                }
            }
            if (!progress) return
        }
        throw IllegalStateException("Flush does not settle: beforeFlush keeps changing entities")
    }

    private fun checkConstraints(s: TransientStoreSession) {
        val errors = LinkedHashSet<DataIntegrityViolationException>()
        for (e in s.removedEntities) {
            for (name in e.getLinkNames()) {
                val meta = metaOf(e, name) ?: continue
                val policy = meta.onDelete
                if ((policy == OnDeletePolicy.FAIL || policy is OnDeletePolicy.FAIL_PER_TYPE) && e.getLinks(name).any { !(it as TransientEntity).removed }) {
                    errors += CantRemoveEntityException(e, "Cannot delete $e: link [$name] is not empty")
                }
            }
            val failing = inbound(s, e).filter { (source, name) -> targetPolicy(source, name, e).let { it == OnDeletePolicy.FAIL || it is OnDeletePolicy.FAIL_PER_TYPE } }
            for ((key, sources) in failing.groupBy { (source, name) -> source.type to name }) {
                val policy = targetPolicy(sources.first().first, key.second, e)
                val message = if (policy is OnDeletePolicy.FAIL_PER_TYPE) policy.message(sources.map { it.first }, false)
                else "Cannot delete $e: it is linked by [${key.second}] of ${sources.map { it.first }}"
                errors += CantRemoveEntityException(e, message)
            }
        }
        for (e in (s.createdEntities + s.changedEntities).distinct().filter { !it.removed }) {
            val cls = XdModel.classOf(e) ?: continue
            XdModel.wrapOrNull(e)
            for (meta in XdPropertyRegistry.metasOf(cls)) {
                val value: Any? = when (meta.kind) {
                    XdPropertyKind.PROPERTY -> e.getProperty(meta.dbName)
                    XdPropertyKind.BLOB -> e.getBlobString(meta.dbName)
                    else -> e.getLinks(meta.dbName).firstOrNull { !(it as TransientEntity).removed }
                }
                if (meta.required && value == null && (s.isNew(e) || s.hasChanges(e, meta.dbName))) errors += NullPropertyException(e, meta.dbName)
                if (meta.unique && value != null) {
                    val scope = meta.declaringClass ?: cls
                    val clash = XdModel.entityTypes.filter { scope.isAssignableFrom(it.entityClass) }.map { it.entityType }.distinct()
                        .flatMap { s.allOfType(it) }
                        .any { it.id != e.id && valuesEqual(it.getProperty(meta.dbName), value) }
                    if (clash) errors += UniqueIndexViolationException(e, meta.dbName, value)
                }
            }
        }
        if (errors.isNotEmpty()) throw ConstraintsValidationException(errors)
    }

    private fun dropLinksToRemoved(s: TransientStoreSession) {
        for (e in s.removedEntities) for ((source, name) in inbound(s, e)) source.deleteLink(name, e)
    }

    @Suppress("UNCHECKED_CAST")
    private fun listenersFor(entity: TransientEntity): List<XdEntityListener<XdEntity>> {
        val cls = XdModel.classOf(entity) ?: return emptyList()
        return synchronized(TransientChangesMultiplexer.listeners) { TransientChangesMultiplexer.listeners.toList() }
            .filter { (type, _) -> type.entityClass.isAssignableFrom(cls) }
            .map { it.second as XdEntityListener<XdEntity> }
    }

    private fun notify(added: List<TransientEntity>, updated: List<TransientEntity>, removed: List<TransientEntity>, beforeConstraints: Boolean) {
        for (e in added) {
            val listeners = listenersFor(e).ifEmpty { null } ?: continue
            val xd = XdModel.wrapOrNull(e) ?: continue
            listeners.forEach { if (beforeConstraints) it.addedSyncBeforeConstraints(xd) else it.addedSync(xd) }
        }
        for (e in updated) {
            val listeners = listenersFor(e).ifEmpty { null } ?: continue
            val xd = XdModel.wrapOrNull(e) ?: continue
            val old = XdModel.wrapOrNull(SnapshotEntity(e)) ?: continue
            listeners.forEach { if (beforeConstraints) it.updatedSyncBeforeConstraints(old, xd) else it.updatedSync(old, xd) }
        }
        // Removed entities reach listeners only here, through removedSyncBeforeConstraints, so
        // this stub never calls removedSync for them, unlike Xodus-DNQ, whose listeners also get
        // removedSync after the constraints pass.
        if (beforeConstraints) for (e in removed) {
            val listeners = listenersFor(e).ifEmpty { null } ?: continue
            val xd = XdModel.wrapOrNull(e) ?: continue
            listeners.forEach { it.removedSyncBeforeConstraints(xd) }
        }
    }
}
