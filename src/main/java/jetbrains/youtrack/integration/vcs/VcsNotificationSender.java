/*
 * Declares one callback that sends a typed notification with a processor, a title entity and an
 * option map.
 */
package jetbrains.youtrack.integration.vcs;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

public interface VcsNotificationSender {
  void notify(String type, Entity processor, Entity title, Map<String, Object> options);
}
