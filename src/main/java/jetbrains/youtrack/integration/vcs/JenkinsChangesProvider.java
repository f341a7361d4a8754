/*
 * Contract for building a change's link and turning a change entity into a DTO.
 */
package jetbrains.youtrack.integration.vcs;

import jetbrains.exodus.entitystore.Entity;

public interface JenkinsChangesProvider {
  String getChangeHref(CommonChangeDTO change);

  CommonChangeDTO toDto(Entity _this);
}
