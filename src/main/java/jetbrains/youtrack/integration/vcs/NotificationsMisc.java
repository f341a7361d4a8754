/*
 * Supplies the localized subject for notifications sent when a command from a VCS comment fails;
 * the class only offers this static getter.
 */
package jetbrains.youtrack.integration.vcs;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class NotificationsMisc {

  private NotificationsMisc() {
  }

  public static String getNotificationSubject() {
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NotificationsMisc._YouTrack_command_from_VCS_comment_failed", new Object[]{});
  }
}
