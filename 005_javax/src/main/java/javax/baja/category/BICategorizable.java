package javax.baja.category;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BICategorizable is implemented by objects which may be
 * assigned to categories.
 */
public interface BICategorizable
  extends BInterface
{
  /**
   * The registered type of this interface.
   */
  public static final Type TYPE = Sys.loadType(BICategorizable.class);

  /**
   * Get the categories this object is assigned to
   * directly, or BCategoryMask.NULL if none.
   */
  public BCategoryMask getCategoryMask();

  /**
   * Get the categories which apply to this object: its
   * own mask, or if that is null the mask it inherits.
   */
  public BCategoryMask getAppliedCategoryMask();
}
