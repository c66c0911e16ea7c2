package javax.baja.collection;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIList is the base interface for all list types.
 */
public interface BIList
  extends BICollection
{

////////////////////////////////////////////////////////////////
// Defs
////////////////////////////////////////////////////////////////

  /** Return the number of elements in this collection. */
  int size();

  /** Get this list as an Array. */
  BObject[] list();

  /**
   * Get this list as an Array.  If the array is too small to hold
   * this list, then a new array of the same component type is
   * allocated.  If the array is too large, the list
   * is copied into the array, but any extra elements are set to null.
   */
  BObject[] list(BObject[] a);
  
  /** Get the element at the specified index offset. */
  BObject get(int index);

  /**
   * Type handle for this list interface, loaded from this class so the type system recognizes
   * implementors of BIList as lists and collections.
   */
  public static final Type TYPE = Sys.loadType(BIList.class);
}
