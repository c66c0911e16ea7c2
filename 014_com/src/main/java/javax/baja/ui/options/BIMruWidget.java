package javax.baja.ui.options;

import javax.baja.nre.util.IFilter;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Interface for widgets that are mru enabled.
 *
 */
public interface BIMruWidget
  extends BInterface
{

////////////////////////////////////////////////////////////////
// mruOptionsName
////////////////////////////////////////////////////////////////

/**
 * Get the name of the mru options.
 */
public String getMruOptionsName();

/**
 * Set the name of the mru options.
 */
public void setMruOptionsName(String v);

////////////////////////////////////////////////////////////////
// mruOptions
////////////////////////////////////////////////////////////////

/**
 * Get the mru options.
 */
public BMruOptions getMruOptions();

////////////////////////////////////////////////////////////////
// filter
////////////////////////////////////////////////////////////////

/**
 * Get the filter.
 */
public IFilter getFilter();

/**
 * Set the filter.
 */
public void setFilter(IFilter v);

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  /**
   * Get the {@code javax.baja.ui.options.BIMruWidget} type.
   */
  public static final Type TYPE = begin$TYPE();

  /**
   * Load the type, resolving and caching the class through the
   * component type of its array class.
   */
  static Type begin$TYPE()
  {
    // The cached class is shared by every caller through a static field, so the array lookup runs
    // only while the field is still null.
    Class c = MruWidgetTypeLoader.bimMruWidgetClass;
    if (c == null)
    {
      // The array descriptor names the interface's own array type, and passing false returns its
      // component type, which is BIMruWidget itself.
      c = MruWidgetTypeLoader.classFor("[Ljavax.baja.ui.options.BIMruWidget;", false);
      // Storing the class here lets any later call skip the reflective lookup.
      MruWidgetTypeLoader.bimMruWidgetClass = c;
    }
    // This runs during interface initialization, so a missing class surfaces as an error while
    // TYPE is being set.
    return Sys.loadType(c);
  }
}
