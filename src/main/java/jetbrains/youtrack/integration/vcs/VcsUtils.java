/*
 * Turns date strings into epoch milliseconds by trying one or more SimpleDateFormat patterns in
 * order, and throws a localized error when none of them parses.
 */
package jetbrains.youtrack.integration.vcs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class VcsUtils {

  public static Long toDatetime(String str) {
    // The default pattern is a compact basic form with a numeric zone offset, parsed with US
    // locale rules.
    return toDatetime(str, formatter());
  }

  public static Long toDatetime(String str, String format) {
    return toDatetime(str, new SimpleDateFormat(format, Locale.US));
  }

  public static Long toDatetime(String str, SimpleDateFormat... formatters) {
    for (SimpleDateFormat formatter : formatters) {
      // The first formatter that parses wins. ParseException and NumberFormatException only move
      // on to the next formatter.
      try {
        return formatter.parse(str).getTime();
      } catch (ParseException | NumberFormatException ignored) {
      }
    }
    // Also reached when no formatters are passed at all.
    throw new RuntimeException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityRest.Can_t_parse_date_{0}", new Object[]{str}));
  }

  private static SimpleDateFormat formatter() {
    // Builds a fresh instance on each call, so no formatter is shared between callers.
    return new SimpleDateFormat("yyyyMMdd'T'HHmmssZ", Locale.US);
  }

}
