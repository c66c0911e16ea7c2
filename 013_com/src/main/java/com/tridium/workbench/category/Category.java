package com.tridium.workbench.category;

import javax.baja.category.BCategory;
import javax.baja.category.BCategoryService;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.workbench.BWbShell;

/**
 * Category is one category index of the station that a shell shows, with the name that its
 * category service gives it (the index itself where it has none).
 */
public final class Category
{
  /** The categories of a load, one for each index. */
  public static final class Result
  {
    public Category[] categories;
  }

  /**
   * The categories 0 to count-1 of the station of the shell's active ord, named by its category
   * service; without a reachable service each is named by its index.
   */
  public static Result load(BWbShell shell, int count)
  {
    BCategoryService service = null;
    try
    {
      // Without a shell or an active target there is no service, and every category is named by
      // its index.
      OrdTarget target = shell == null ? null : shell.getActiveOrdTarget();
      if (target != null)
        service = (BCategoryService)BOrd.make("service:baja:CategoryService").get(target.get());
    }
    catch (Exception e)
    {
      // Any failure of the lookup, such as the service ord resolving to something else, falls back
      // to names by index.
      service = null;
    }
    BCategory[] cats = service == null ? new BCategory[0] : service.getCategories();
    Result r = new Result();
    // A count of 0 gives no categories; a negative count throws NegativeArraySizeException.
    r.categories = new Category[count];
    for (int i=0; i<count; ++i)
    {
      Category c = new Category();
      c.index = i;
      c.display = String.valueOf(i);
      // Where two categories share an index, the later one names it. With no match the index stays
      // the name, e.g. "3".
      for (int j=0; j<cats.length; ++j)
        if (cats[j].getIndex() == i) c.display = cats[j].getDisplayName(null);
      r.categories[i] = c;
    }
    return r;
  }

  public int index;
  public String display;
}
