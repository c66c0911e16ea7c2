package javax.baja.sys;

/**
 * Localizable supports lexicon localization.
 *
 */
public interface Localizable
{

  /**
   * Return the string representation of the object
   * targetted at the specified context.  This method
   * is similar to toString(), but localized.
   */
  public String toString(Context cx);

}
