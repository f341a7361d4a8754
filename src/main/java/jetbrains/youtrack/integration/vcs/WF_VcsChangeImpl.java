/*
 * Exposes read accessors over a VCS change entity: its "comment" blob as text, its "date"
 * property, and its processors. run registers this instance for the "WF_VcsChange" type, and the
 * private constructor helper relies on that registration when it looks the instance up to create
 * entities. getVcsChanges passes through to VcsMethods.getChanges.
 */
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class WF_VcsChangeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "WF_VcsChange";

  public WF_VcsChangeImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String entityType) {
    return super._constructor(entityType);
  }

  private static Entity constructor() {
    return ((WF_VcsChangeImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static String getText(Entity vcsChange) {
    return (String)PrimitiveAssociationSemantics.getBlobAsString(vcsChange, "comment");
  }

  public static Long getCreated(Entity vcsChange) {
    return (Long)PrimitiveAssociationSemantics.get(vcsChange, "date", null);
  }

  public static Iterable<Entity> getChangesProcessors(Entity vcsChange) {
    // The single "processor" link comes first, followed by the "processors" collection minus that
    // one, so the primary processor appears only at the head.
    Iterable<Entity> first = QueryOperations.singleton(((Entity)AssociationSemantics.getToOne(vcsChange, "processor")));
    return QueryOperations.concat(first, QueryOperations.exclude(((Iterable<Entity>)AssociationSemantics.getToMany(vcsChange, "processors")), first));
  }

  public static Iterable<Entity> getVcsChanges(Entity _this) {
    return VcsMethods.getChanges(_this);
  }
}
