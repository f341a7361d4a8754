/*
 * Declares the per-server VCS operations that VcsServerImpl delegates to. They cover user
 * resolution against the server or the hub, getting and processing changes as CommonChangeDTO
 * objects, running commands for a change, logging per processor and the enabled check. The type
 * parameter narrows which processor entity the processor-specific methods accept.
 */
package jetbrains.youtrack.integration.vcs;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public interface VcsService<T extends Entity> {
  Tuples._2<Entity, Entity> resolveUser(String usernameOnServer, Entity changesProcessor, Entity userNotFoundError, Entity userExistError);

  Tuples._2<Entity, Entity> resolveUserInHub(Entity processor, String userNameOnServer);

  void processChange(T changesProcessor, final CommonChangeDTO change);

  CommonChangeDTO getCommit(T changesProcessor, final String branch);

  CommonChangeDTO toDto(final Entity change);

  String getLogPrefix(final T changesProcessor);

  void setSynchronizedA(T changesProcessor);

  void logInfo(final T changesProcessor, final String message);

  void logDebug(final T changesProcessor, final String message);

  void logError(final T changesProcessor, final String message);

  void logException(final T changesProcessor, final Exception exception, final String message, final boolean shouldTerminateOnError, final boolean terminateProcessor);

  void executeCommands(final Entity processor, final Entity change);

  boolean isEnabled(final Entity server);
}
