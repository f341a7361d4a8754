/*
 * Specializes the changes processor for Jenkins by handing change links and DTO conversion to the
 * "jenkinsChangesProvider" bean, which is looked up on every call. run registers this instance as
 * the persistent class for the "JenkinsChangesProcessor" type, so it must run before anything
 * resolves that type. Log messages get a fixed Jenkins prefix.
 */
package jetbrains.youtrack.integration.vcs;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class JenkinsChangesProcessorImpl extends ChangesProcessorImpl {
  private static String __ENTITY_TYPE__ = "JenkinsChangesProcessor";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  public String getChangeHref(CommonChangeDTO _this, Entity entity) {
    return ((JenkinsChangesProvider)ServiceLocator.getBean("jenkinsChangesProvider")).getChangeHref(_this);
  }

  @Override
  public CommonChangeDTO toDto(Entity _this, Entity entity) {
    return ((JenkinsChangesProvider)ServiceLocator.getBean("jenkinsChangesProvider")).toDto(_this);
  }

  protected String getLogPrefix(Entity entity) {
    return "Jenkins Integration: ";
  }
}
