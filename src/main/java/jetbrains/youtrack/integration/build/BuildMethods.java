/*
 * Reads and writes the per-entity fix-in-build notification flag, stored as the primitive property
 * "tcFixInBuildNotificationsEnabled".
 */
package jetbrains.youtrack.integration.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;

public class BuildMethods {
  public static Boolean isFixInBuildNotificationsEnabled(Entity _this) {
    // A null stored value counts as enabled, so entities that never set the flag still get
    // notifications.
    Boolean userDefinedValue = (Boolean)PrimitiveAssociationSemantics.get(_this, "tcFixInBuildNotificationsEnabled", null);
    return (userDefinedValue == null ? true : userDefinedValue);
  }

  public static void setFixInBuildNotificationsEnabled(Entity _this, Boolean value) {
    PrimitiveAssociationSemantics.set(_this, "tcFixInBuildNotificationsEnabled", value);
  }
}
