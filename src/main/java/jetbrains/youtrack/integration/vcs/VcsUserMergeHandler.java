/*
 * Re-points the "user" link of VCS changes when a user is merged or deleted: changes of a merged
 * user move to the target user, and changes of a deleted user go to the "deletedUser" bean rather
 * than the successor. priority returns a fixed 10000.
 */
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class VcsUserMergeHandler implements UserMergeHandler {
  public VcsUserMergeHandler() {
  }

  public void userMerged(Entity from, final Entity into) {
    Iterable<Entity> changes = QueryOperations.query(null, "VcsChange", new LinkEqual("user", from));
    Sequence.fromIterable(changes).visitAll(new IVisitor<Entity>() {
      public void visit(Entity ch) {
        DirectedAssociationSemantics.setToOne(ch, "user", into);
      }
    });
  }

  public void userDeleted(Entity deleted, Entity successor) {
    Iterable<Entity> changes = QueryOperations.query(null, "VcsChange", new LinkEqual("user", deleted));
    Sequence.fromIterable(changes).visitAll(new IVisitor<Entity>() {
      public void visit(Entity ch) {
        // Every change of the deleted user is assigned the shared deleted-user entity; the
        // successor argument is ignored.
        DirectedAssociationSemantics.setToOne(ch, "user", ((Entity)ServiceLocator.getBean("deletedUser")));
      }
    });
  }

  public Integer priority() {
    return 10000;
  }
}
