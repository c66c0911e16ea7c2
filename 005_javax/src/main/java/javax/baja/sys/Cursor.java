package javax.baja.sys;

/**
  * Cursor is used to iterate over the components in a
  * component hierarchy.  Cursor is similar to {@link Enumeration}
  * but handles some special cases like skipping over embedded
  * complexes.
  *
  */
public interface Cursor
{   
  Context getContext();
  
  boolean next();
  
  boolean nextComponent();
  
  /**
   * Moves forward to the next object assignable to the given class.
   */
  boolean next(Class type);
  
  BObject get();
}
