package javax.baja.ui.options;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BUserOptions is the base type for user options.
 *
 */
public abstract class BUserOptions extends BOptions
{

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Get the {@code javax.baja.ui.options.BUserOptions} type.
   */
  public static final Type TYPE;
  /**
   * This starts null, so the static block below always performs the reflective lookup once.
   */
  static Class userOptionsClass;

  // Resolve and cache the class through the component type of its array class.
  static
  {
    Class c = userOptionsClass;
    if (c == null)
    {
      // Unwrapping the array type gives BUserOptions itself, which has no instances of its own
      // because it is abstract.
      c = classFor("[Ljavax.baja.ui.options.BUserOptions;", false);
      userOptionsClass = c;
    }
    // TYPE is final, so it must be assigned exactly once in this block, and a failed lookup stops
    // the class from initializing.
    TYPE = Sys.loadType(c);
  }

  /**
   * Take the values these options hold from the user's facets.
   * Options without user facets keep their values; subclasses
   * read the keys they own.
   */
  public void initFromUserFacets(javax.baja.sys.BFacets facets)
  {
  }

  /**
   * Apply these options to the running program.  Options that
   * are read where they are used have nothing to apply.
   */
  public void apply()
  {
  }

  static Class classFor(String name, boolean isClass)
  {
    try
    {
      Class c = Class.forName(name);
      // Passing true returns the named class unchanged, while passing false expects an array
      // descriptor.
      return !isClass ? c.getComponentType() : c;
    }
    catch (ClassNotFoundException x)
    {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }
}
