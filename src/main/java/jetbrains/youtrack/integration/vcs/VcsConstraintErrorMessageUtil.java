/*
 * Builds a localized constraint-error report about VCS change entities. A localized link
 * description and a selector that maps each change to its linked issue are passed, together with
 * the changes and the hasMore flag, to the inherited adjustable report builder.
 */
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistent.ConstraintsErrorMessageUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class VcsConstraintErrorMessageUtil extends ConstraintsErrorMessageUtil {
  /**
   * Private, so the class is used only through its static method.
   */
  private VcsConstraintErrorMessageUtil() {
  }

  public static String createReportAboutVcsChanges(Iterable<Entity> teamcityChanges, boolean hasMore) {
    String linkDescrition = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityConstraintErrorMessageUtil.author_of_teamcity_changes_attached_to", new Object[0]);
    return createAdjustableReportAboutIssues(linkDescrition, new _FunctionTypes._return_P1_E0<Entity, Entity>() {
      @Override
      public Entity invoke(Entity it) {
        // Casts the element to the VcsChange type and follows its to-one "issue" link.
        return AssociationSemantics.getToOne(DnqUtils.cast(it, "VcsChange"), "issue");
      }
    }, teamcityChanges, hasMore);
  }
}
