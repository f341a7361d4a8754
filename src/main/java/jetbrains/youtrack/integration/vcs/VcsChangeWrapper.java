/*
 * Contract that wraps a non-null change entity into a non-null object.
 */
package jetbrains.youtrack.integration.vcs;

import jetbrains.exodus.entitystore.Entity;

import org.jetbrains.annotations.NotNull;

public interface VcsChangeWrapper {
  @NotNull
  Object wrap(@NotNull Entity _this);
}
