/*
 * Persistent-class logic for VCS server entities. New servers start with enabled set to true, and
 * the url is trimmed before each flush. Fetches go through process or processAsync. Both first
 * narrow the processors with getLegibleProcessors and then call doProcess, which in this class
 * rejects a null server and otherwise throws UnsupportedOperationException. User resolution and
 * the enabled check are delegated to the VcsService that the factory bean finds for the server.
 * process stamps lastFetchStart, which isNextFetchAllowed later reads.
 */
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.scheduling.SchedulingOptions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VcsServerImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "VcsServer";
  public static final int CHANGES_BULK_SIZE = 100;

  protected static Log log = LogFactory.getLog(VcsServerImpl.class);

  public void run() {
    // Registers this instance under the VcsServer type name, the same key that constructor() looks
    // up.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity __newEntity = super._constructor(_entityType_);

    // Default applied to every newly constructed server entity.
    PrimitiveAssociationSemantics.set(__newEntity, "enabled", true, Boolean.class);
    return __newEntity;
  }

  @Override
  public void executeBeforeFlushTrigger(final Entity that) {
    super.executeBeforeFlushTrigger(that);

    // Runs on every flush, so a stored url never keeps surrounding whitespace; for example "  abc
    // " becomes "abc", and a null url stays null.
    PrimitiveAssociationSemantics.set(that, "url", trimString((String) PrimitiveAssociationSemantics.get(that, "url", String.class, null)), String.class);
  }

  public boolean isNextFetchAllowed(final Entity server) {
    // Passes the last fetch start time, which is null before any fetch, and the hosted minimum
    // interval between cron jobs to the scheduling check.
    return SchedulingOptions.isNextCronJobAllowed(((Long) PrimitiveAssociationSemantics.get(server, "lastFetchStart", null)), SchedulingOptions.getMinIntervalBetweenCronJobsForHostedYouTrack());
  }

  public void process(final Iterable<Entity> processors, final Entity vcsServer) {
    // The start time is stamped and the session flushed before any processing runs. Unlike
    // processAsync, this path does not check isEnabled.
    PrimitiveAssociationSemantics.set(vcsServer, "lastFetchStart", Long.valueOf(System.currentTimeMillis()));
    DnqUtils.getCurrentTransientSession().flush();
    ((VcsServerImpl) DnqUtils.getPersistentClassInstance(vcsServer, "VcsServer")).doProcess(false, ((VcsServerImpl) DnqUtils.getPersistentClassInstance(vcsServer, "VcsServer")).getLegibleProcessors(processors, vcsServer), vcsServer);
  }

  public void processAsync(final Iterable<Entity> processors, final Entity vcsServer) {
    // A disabled integration only logs a warning and returns, and lastFetchStart is left
    // unchanged.
    if (!(isEnabled(vcsServer))) {
      if (log.isWarnEnabled()) {
        log.warn("This method should not have been invoked since the integration is disabled");
      }
      return;
    }
    ((VcsServerImpl) DnqUtils.getPersistentClassInstance(vcsServer, "VcsServer")).doProcess(true, ((VcsServerImpl) DnqUtils.getPersistentClassInstance(vcsServer, "VcsServer")).getLegibleProcessors(processors, vcsServer), vcsServer);
  }

  public Iterable<Entity> getLegibleProcessors(Iterable<Entity> processors, Entity vcsServer) {
    if (processors == null) {
      // With no explicit list, every processor linked to this server is taken.
      processors = QueryOperations.query(null, "ChangesProcessor", new LinkEqual("server", vcsServer));
    } else {
      // Any given processor linked to another server makes the call fail with
      // IllegalArgumentException, listing their log prefixes joined by commas.
      final Iterable<Entity> foreign = QueryOperations.query(processors, "ChangesProcessor", new UnaryNot(new LinkEqual("server", vcsServer)));
      if (!(QueryOperations.isEmpty(foreign))) {
        throw new IllegalArgumentException("Some of the changes processors does not belong to this server: " + IterableUtils.join(Sequence.fromIterable(foreign).select(new ISelector<Entity, String>() {
          @Override
          public String select(Entity it) {
            return ((ChangesProcessorImpl) DnqUtils.getPersistentClassInstance(it, "ChangesProcessor")).getLogPrefix(it);
          }
        }), ","));
      }
    }
    // Keeps only processors whose enabled flag is true and whose project is not archived,
    // collected into a list.
    return Sequence.fromIterable(QueryOperations.query(processors, "ChangesProcessor", new And(new PropertyEqual("enabled", Boolean.TRUE), new UnaryNot(new LinksEqualDecorator("project", new PropertyEqual("archived", Boolean.TRUE), "Project"))))).toListSequence();
  }

  protected void doProcess(boolean async, final Iterable<Entity> legibleProcessors, final Entity vcsServer) {
    // The null check comes first, so a removed server gives this support message rather than the
    // abstract-method error.
    if (EntityOperations.equals(vcsServer, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public boolean shouldResetClient(final Entity vcsServer) {
    // Default is false for this class.
    return false;
  }

  public boolean isEnabled(final Entity vcsServer) {
    // The enabled state comes from the VcsService for this server, not from the "enabled" property
    // set in _constructor.
    return ((VcsServerImpl) DnqUtils.getPersistentClassInstance(vcsServer, "VcsServer")).getService(vcsServer).isEnabled(vcsServer);
  }

  public Tuples._2<Entity, Entity> resolveUser(final String username, final Entity processor, final Entity userNotFoundError, final Entity userExistError, Entity server) {
    // The server argument only selects the service; the returned entity pair comes straight from
    // it.
    return ((VcsServerImpl) DnqUtils.getPersistentClassInstance(server, "VcsServer")).getService(server).resolveUser(username, processor, userNotFoundError, userExistError);
  }

  public Tuples._2<Entity, Entity> resolveInHub(final Entity processor, final String userNameOnServer, Entity server) {
    return ((VcsServerImpl) DnqUtils.getPersistentClassInstance(server, "VcsServer")).getService(server).resolveUserInHub(processor, userNameOnServer);
  }

  private VcsService getService(Entity server) {
    // The factory bean is looked up on every call, and the service is chosen per server entity.
    return ((VcsServiceFactory) ServiceLocator.getBean("vcsServiceFactory")).find(server);
  }

  public static Entity constructor() {
    // Gets the registered class instance by type name alone, with no entity, and builds a new
    // entity with the defaults from _constructor.
    return ((VcsServerImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static String trimString(String prop) {
    return prop == null ? null : prop.trim();
  }
}
