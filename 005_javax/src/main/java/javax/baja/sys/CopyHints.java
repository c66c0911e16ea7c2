package javax.baja.sys;

/**
  * CopyHints defines options for {@link BValue#newCopy(CopyHints)}.
  *
  * @see BValue#newCopy(boolean useDefaultOnClones)
  */
public class CopyHints
{
  
  /**
   * Sets the same defaults as the field initializers.
   */
  private final void this_()
  {
    defaultOnClone = true;
    swizzleHandles = false;
    cx = null;
  }
  public CopyHints() { this_(); }  

  public String toString()
  {
    return "CopyHints defaultOnClone=" + defaultOnClone + " swizzleHandles=" + swizzleHandles;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////  

  /** 
    * If true, use default values on cloned components, which
    * are components copied specifically by a clonable-link.  If false,
    * then all properties of clones must be explicitly saved into the
    * copy.  The default is true.
    */
  public boolean defaultOnClone = true;

  /**
    * If true, then swizzle all handles of any target
    * objects referenced by handle slots within the the
    * newly copied component hierarchy.  The default
    * is false.
    */
  public boolean swizzleHandles = false;
  
  /** 
    * Context to use for copy operation
    */
  public Context cx = null;
}
