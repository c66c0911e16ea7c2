package javax.baja.naming;

/**
 * Path is implemented by queries which model a hierarchy
 * of names, such as FilePath and SlotPath.
 */
public interface Path
{
  /**
   * Get the body of the path without its scheme.
   */
  public String getBody();

  /**
   * Get the number of names in the path.
   */
  public int depth();

  /**
   * Get the name at the specified zero based index.
   */
  public String nameAt(int index);

  /**
   * Get a copy of the names in the path.
   */
  public String[] getNames();

  /**
   * Get the path without its last name, or null
   * if the path has no names.
   */
  public Path getParentPath();

  /**
   * Return if this path is absolute.
   */
  public boolean isAbsolute();
}
