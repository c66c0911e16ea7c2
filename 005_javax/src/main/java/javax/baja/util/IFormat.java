package javax.baja.util;

import javax.baja.sys.BFacets;

/**
 * IFormat turns a value into display text under the given facets.
 */
public interface IFormat
{
  /**
   * Return the display text of obj as shaped by the facets.
   */
  public String format(Object obj, BFacets facets);
}
