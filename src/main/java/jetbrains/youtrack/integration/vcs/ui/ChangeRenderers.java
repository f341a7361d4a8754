/*
 * Holds a list of renderers and picks one in two ways: by the first that accepts a change, or by
 * integration name ignoring case. Both lookups throw IllegalArgumentException instead of returning
 * null when nothing matches.
 */
package jetbrains.youtrack.integration.vcs.ui;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

public class ChangeRenderers {
  private List<ChangeRenderer> renderers;


  public List<ChangeRenderer> getRenderers() {
    return renderers;
  }

  public void setRenderers(List<ChangeRenderer> renderers) {
    this.renderers = renderers;
  }

  public ChangeRenderer rendererFor(final CommonChangeDTO dto) {
    // List order decides here. An earlier renderer shadows later ones that accept the same change.
    ChangeRenderer renderer = ListSequence.fromList(renderers).findFirst(new IWhereFilter<ChangeRenderer>() {
      public boolean accept(ChangeRenderer it) {
        return it.accepts(dto);
      }
    });
    if (renderer == null) {
      throw new IllegalArgumentException("No renderer found for DTO " + dto);
    }
    return renderer;
  }


  public ChangeRenderer getByName(final String name) {
    ChangeRenderer renderer = ListSequence.fromList(renderers).findFirst(new IWhereFilter<ChangeRenderer>() {
      public boolean accept(ChangeRenderer it) {
        // Each renderer checked before a match must have a non-null integration name, since
        // equalsIgnoreCase is called on it.
        return it.getIntegrationName().equalsIgnoreCase(name);
      }
    });
    if (renderer == null) {
      throw new IllegalArgumentException("No renderer found by name " + name);
    }
    return renderer;
  }
}
