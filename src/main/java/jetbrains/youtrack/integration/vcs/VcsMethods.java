/*
 * Resolves the VCS changes and changes processors an issue's user can see, and finds a change by
 * version so it can be attached manually. findChange first rejects versions already attached, then
 * searches stored changes linked to other issues through processors of the issue's project, and
 * finally asks each distinct VCS server of those processors. Access always goes through each
 * processor's isAccessible check, against the user from the "currentUser" bean except in
 * getAvailableChangeProcessors; getProcessors also requires canAttachChanges.
 */
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription;
import jetbrains.youtrack.api.statistics.StatisticsService;

public class VcsMethods {
  public static Iterable<Entity> getChanges(Entity _this) {
    // Keeps only changes of this issue with at least one processor accessible to the current user,
    // so changes without processors are dropped.
    Iterable<Entity> changes = QueryOperations.query(null, "VcsChange", new LinkEqual("issue", _this));
    return Sequence.fromIterable(changes).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(QueryOperations.isEmpty(Sequence.fromIterable(((Iterable<Entity>)AssociationSemantics.getToMany(it, "processors"))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity p) {
            return ((ChangesProcessorImpl)DnqUtils.getPersistentClassInstance(p, "ChangesProcessor")).isAccessible(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), p);
          }
        })));
      }
    });
  }

  public static boolean canHaveVcsChanges(Entity _this) {
    // True if any processor of the issue's project is accessible to the current user;
    // canAttachChanges is not checked here, unlike getProcessors.
    Iterable<Entity> processors = Sequence.fromIterable(QueryOperations.query(null, "ChangesProcessor", new LinkEqual("project", ((Entity)AssociationSemantics.getToOne(_this, "project")))));
    processors = Sequence.fromIterable(processors).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return (((ChangesProcessorImpl)DnqUtils.getPersistentClassInstance(it, "ChangesProcessor")).isAccessible(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), it));
      }
    });

    return !(QueryOperations.isEmpty(processors));
  }

  public static Boolean isCCCNotificationsEnabled(Entity _this) {
    Boolean userDefinedValue = (Boolean)PrimitiveAssociationSemantics.get(_this, "tcCCCNotificationsEnabled", null);
    // Unlike the fix-in-build flag, an unset value means disabled.
    return (userDefinedValue == null ? false : userDefinedValue);
  }

  public static void setCCCNotificationsEnabled(Entity _this, Boolean value) {
    PrimitiveAssociationSemantics.set(_this, "tcCCCNotificationsEnabled", value);
  }

  public static CommonChangeDTO findChange(Entity _this, String version) {
    // The holder lets the anonymous filter read the version even though the variable is reassigned
    // by trimming later.
    final Wrappers._T<String> versionHolder = new Wrappers._T<String>(version);
    ((StatisticsService)ServiceLocator.getBean("statService")).incForUser(((StatisticsFeatureDescription)ServiceLocator.getBean("findChangesForManAttach")));
    // first check that change already attached to the issue
    Iterable<CommonChangeDTO> attachedChanges = Sequence.fromIterable(getChanges(_this)).select(new ISelector<Entity, CommonChangeDTO>() {
      public CommonChangeDTO select(Entity ch) {
        return ((VcsChangeImpl)DnqUtils.getPersistentClassInstance(ch, "VcsChange")).toDto(ch);
      }
    });
    // This check compares the untrimmed input exactly, so " abc" would not match an attached
    // "abc"; a match returns null, meaning nothing new to attach.
    if (Sequence.fromIterable(attachedChanges).any(new IWhereFilter<CommonChangeDTO>() {
      public boolean accept(CommonChangeDTO it) {
        return areEqual(it.version, versionHolder.value);
      }
    })) {
      return null;
    }
    // Trimming happens only after the attached check; a null or whitespace-only version then
    // yields null.
    versionHolder.value = trimString(versionHolder.value);
    if (isEmptyString(versionHolder.value)) {
      return null;
    }
    // Both the stored-change search and the server search are limited to these processors.
    final Iterable<Entity> relevantProcessors = getProcessors(_this);
    // ok, change is not attached to issue, now try to detect was it already parsed
    CommonChangeDTO dto = Sequence.fromIterable(QueryOperations.query(null, "VcsChange", new And(new Or(new PropertyEqual("version", versionHolder.value), new PropertyEqual("version", versionHolder.value.toLowerCase())), new UnaryNot(new LinkEqual("issue", _this))))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // A stored change qualifies only if it shares a processor with relevantProcessors; the
        // query already matched its version as given or lowercased and excluded changes linked to
        // this issue.
        return !(QueryOperations.isEmpty(QueryOperations.intersect(relevantProcessors, (Iterable<Entity>)AssociationSemantics.getToMany(it, "processors"))));
      }
    }).select(new ISelector<Entity, CommonChangeDTO>() {
      public CommonChangeDTO select(Entity ch) {
        return ((VcsChangeImpl)DnqUtils.getPersistentClassInstance(ch, "VcsChange")).toDto(ch);
      }
    }).first();
    // The first qualifying stored change wins and is re-targeted to this issue.
    if (dto != null) {
      return prepareToAttach(dto, _this);
    }
    // try to find manually in vcs repository
    Iterable<Entity> servers = QueryOperations.selectDistinct(relevantProcessors, "server");
    // Servers are asked in turn, each with only its own relevant processors; the first non-null
    // change ends the search, otherwise null is returned.
    for (Entity server : Sequence.fromIterable(servers)) {
      Iterable<Entity> serverProcessors = QueryOperations.query(relevantProcessors, "ChangesProcessor", new LinkEqual("server", server));
      CommonChangeDTO chg = ((VcsServerImpl)DnqUtils.getPersistentClassInstance(server, "VcsServer")).getChange(serverProcessors, versionHolder.value, server);
      if (chg != null) {
        return prepareToAttach(chg, _this);
      }
    }
    return null;
  }

  public static CommonChangeDTO prepareToAttach(CommonChangeDTO _this, Entity issue) {
    // Mutates and returns the same DTO: binds it to the issue, clears its source and marks it
    // manually attached.
    _this.issue = issue;
    _this.source = null;
    _this.state = VcsChangeImpl.MANUALLY_ATTACHED;
    return _this;
  }

  public static Iterable<Entity> getProcessors(Entity _this) {
    return Sequence.fromIterable(QueryOperations.query(null, "ChangesProcessor", new LinkEqual("project", ((Entity)AssociationSemantics.getToOne(_this, "project"))))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((ChangesProcessorImpl)DnqUtils.getPersistentClassInstance(it, "ChangesProcessor")).isAccessible(((CurrentUserProvider)ServiceLocator.getBean("currentUser")).get(), it) && ((ChangesProcessorImpl)DnqUtils.getPersistentClassInstance(it, "ChangesProcessor")).canAttachChanges(it);
      }
    });
  }

  public static Iterable<Entity> getAvailableChangeProcessors(final Entity _this) {
    // Checks every changes processor in the store, passing the given entity to isAccessible
    // instead of the current user.
    return Sequence.fromIterable(QueryOperations.queryGetAll("ChangesProcessor")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((ChangesProcessorImpl)DnqUtils.getPersistentClassInstance(it, "ChangesProcessor")).isAccessible(_this, it);
      }
    });
  }

  private static boolean areEqual(Object a, Object b) {
    // Two nulls are equal; null and non-null are not.
    return a != null ? a.equals(b) : a == b;
  }

  public static String trimString(String s) {
    return (s == null ? null : s.trim());
  }

  public static boolean isEmptyString(String s) {
    // Null or zero-length counts as empty; since callers trim first, whitespace-only input also
    // counts.
    return (s == null || s.length() == 0);
  }
}
