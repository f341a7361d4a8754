/*
 * Declares the lookup from a VCS server entity to its VcsService.
 */
package jetbrains.youtrack.integration.vcs;

import jetbrains.exodus.entitystore.Entity;

public interface VcsServiceFactory {
  VcsService find(Entity server);
}
