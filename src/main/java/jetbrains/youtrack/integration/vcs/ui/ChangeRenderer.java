/*
 * Base for a renderer of one integration. Subclasses supply their processor entities and override
 * accepts to claim a change, because the default refuses every change. The hint template and
 * integration name are plain settable properties.
 */
package jetbrains.youtrack.integration.vcs.ui;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

public abstract class ChangeRenderer {

  private String hintTemplate;
  private String integrationName;

  public abstract Iterable<Entity> availableProcessors();

  public boolean accepts(CommonChangeDTO changeDTO) {
    return false;
  }

  public String getHintTemplate() {
    return hintTemplate;
  }

  public void setHintTemplate(String hintTemplate) {
    this.hintTemplate = hintTemplate;
  }

  public String getIntegrationName() {
    return integrationName;
  }

  public void setIntegrationName(String integrationName) {
    this.integrationName = integrationName;
  }
}
