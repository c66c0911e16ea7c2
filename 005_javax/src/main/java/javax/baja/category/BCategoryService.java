package javax.baja.category;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCategoryService holds the BCategory children of a station and
 * the categories assigned to objects which are not components
 * (by their ord in the ordMap property).
 */
public class BCategoryService
  extends BComponent
  implements BIService
{

////////////////////////////////////////////////////////////////
// Property "ordMap"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>ordMap</code> Property.
   * Category masks assigned by ord.
   */
  public static final Property ordMap = newProperty(4, BOrdToCategoryMap.NULL, null);

  /**
   * Get the <code>ordMap</code> Property.
   */
  public BOrdToCategoryMap getOrdMap() { return (BOrdToCategoryMap)get(ordMap); }

  /**
   * Set the <code>ordMap</code> Property.
   */
  public void setOrdMap(BOrdToCategoryMap v) { set(ordMap, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCategoryService.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the station's category service.
   */
  public static BCategoryService getService()
  {
    return (BCategoryService)Sys.getService(TYPE);
  }

  /**
   * Get the mask assigned to exactly this ord, or BCategoryMask.NULL.
   */
  public BCategoryMask getCategoryMask(BOrd ord)
  {
    BCategoryMask mask = getOrdMap().getCategoryMask(ord);
    // Never returns null; an ord without a mask maps to BCategoryMask.NULL.
    return mask == null ? BCategoryMask.NULL : mask;
  }

  /**
   * Get the mask which applies to this ord: its own or that of
   * its nearest ancestor in the ord map, or BCategoryMask.NULL.
   */
  public BCategoryMask getAppliedCategoryMask(BOrd ord)
  {
    BCategoryMask mask = getOrdMap().getAppliedCategoryMask(ord);
    return mask == null ? BCategoryMask.NULL : mask;
  }

  /**
   * Get the categories held by this service.
   */
  public BCategory[] getCategories()
  {
    return (BCategory[])getChildren(BCategory.class);
  }

  /**
   * Get the category with the specified index or null.
   * The lookup is kept only while the service runs.
   */
  public BCategory getCategory(int index)
  {
    // The lookup exists only while running, so callers get NotRunningException instead of a stale
    // or empty result.
    if (!isRunning()) throw new NotRunningException();
    // The volatile field is read once into a local, so a concurrent stopped() or rebuild cannot
    // swap the array between the null check and the index.
    BCategory[] lookup = this.lookup;
    if (lookup == null) lookup = rebuildLookup();
    // Out-of-range indexes, negative ones included, return null rather than throwing.
    if (index < 0 || index >= lookup.length) return null;
    return lookup[index];
  }

  /**
   * Rebuild the index to category lookup.  Where two categories
   * share an index the first one wins.
   */
  public synchronized BCategory[] rebuildLookup()
  {
    BCategory[] cats = getCategories();
    int max = -1;
    for (int i=0; i<cats.length; ++i)
      max = Math.max(max, cats[i].getIndex());
    // The array is sized by the largest index, so sparse indexes leave gaps. For example, indexes
    // 1 and 4 give length 5 with 0, 2 and 3 null. With no categories, max stays -1 and the array
    // is empty.
    BCategory[] lookup = new BCategory[max+1];
    for (int i=0; i<cats.length; ++i)
    {
      int index = cats[i].getIndex();
      // Negative indexes are skipped, and the first category in child order keeps a shared index.
      if (index >= 0 && lookup[index] == null)
        lookup[index] = cats[i];
    }
    // Published only once fully built, so readers of the volatile field never see a half-filled
    // array.
    this.lookup = lookup;
    return lookup;
  }

  /**
   * Bring the service up to date after categories or category masks
   * were changed in bulk: the index lookup is rebuilt.
   */
  public void update()
  {
    if (isRunning()) rebuildLookup();
  }

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  public void started()
    throws Exception
  {
    rebuildLookup();
  }

  public void stopped()
    throws Exception
  {
    // Dropped so a stopped service holds no stale lookup; started() builds a new one.
    lookup = null;
  }

  public void added(Property p, Context cx)
  {
    // Only a new BCategory child changes the lookup; other properties leave it alone.
    if (isRunning() && get(p) instanceof BCategory) rebuildLookup();
  }

  public void removed(Property p, BValue oldValue, Context cx)
  {
    // The removed value is tested because p no longer holds it.
    if (isRunning() && oldValue instanceof BCategory) rebuildLookup();
  }

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes()
  {
    // Registered under its own type only.
    return new Type[] { TYPE };
  }

  public void serviceStarted()
  {
  }

  public void serviceStopped()
  {
  }

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("category.png");

  private volatile BCategory[] lookup;
}
