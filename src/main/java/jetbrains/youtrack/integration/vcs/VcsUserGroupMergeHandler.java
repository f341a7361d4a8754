/*
 * Keeps changes processor visibility in step when user groups are merged or deleted. Both
 * callbacks use visitChangeProcesors to run a closure on each processor whose "visibleForGroups"
 * link includes the given group: a merge removes the old group and adds the target, a deletion
 * only removes the group. hasUsages reports whether any processor still lists the group.
 */
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistence.security.UserGroupMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class VcsUserGroupMergeHandler implements UserGroupMergeHandler {
  public VcsUserGroupMergeHandler() {
  }

  public void groupMerged(final Entity from, final Entity to) {
    visitChangeProcesors(from, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity cp) {
        DirectedAssociationSemantics.removeToMany(cp, "visibleForGroups", from);
        DirectedAssociationSemantics.createToMany(cp, "visibleForGroups", to);
      }
    });
  }

  public void groupDeleted(final Entity deleted, final Entity successor) {
    visitChangeProcesors(deleted, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity cp) {
        // The successor is unused, so these processors lose the deleted group without gaining any
        // other.
        DirectedAssociationSemantics.removeToMany(cp, "visibleForGroups", deleted);
      }
    });
  }

  public void visitChangeProcesors(Entity visibleTo, final _FunctionTypes._void_P1_E0<? super Entity> closure) {
    Iterable<Entity> processors = QueryOperations.query(null, "ChangesProcessor", new LinkEqual("visibleForGroups", visibleTo));
    Sequence.fromIterable(processors).visitAll(new IVisitor<Entity>() {
      public void visit(Entity cp) {
        closure.invoke(cp);
      }
    });
  }

  public boolean hasUsages(Entity group) {
    return !(QueryOperations.isEmpty(QueryOperations.query(null, "ChangesProcessor", new LinkEqual("visibleForGroups", group))));
  }
}
