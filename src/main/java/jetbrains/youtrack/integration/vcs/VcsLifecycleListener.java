/*
 * On application init, subscribes to asynchronous additions of "VcsChange" entities; start and
 * stop do nothing. For each added change, it scans the change's command execution infos and sends
 * an error notification only when at least one of them is flagged as an error. The listener is
 * added once per init call.
 */
package jetbrains.youtrack.integration.vcs;

import jetbrains.charisma.teamcity.persistence.CommandExecutionInfo;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityAdapter;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.AppLifecycleListener;

public class VcsLifecycleListener implements AppLifecycleListener {
  @Override
  public void init() {
    registerEntityListener();
  }

  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }

  public static void registerEntityListener() {
    EventsMultiplexerLegacy.getInstance().addListener("VcsChange", new EntityAdapter<Entity>() {
      @Override
      public void addedAsync(Entity entity) {
        // notify user on change errors
        if (!(Sequence.fromIterable(((VcsChangeImpl)DnqUtils.getPersistentClassInstance(entity, "VcsChange")).getCommandExecutionInfos(entity)).any(new IWhereFilter<CommandExecutionInfo>() {
          public boolean accept(CommandExecutionInfo it) {
            return it.getIsError();
          }
        }))) {
          return;
        }

        ((VcsChangeImpl)DnqUtils.getPersistentClassInstance(entity, "VcsChange")).notifyOnError(entity);
      }
    });
  }
}
