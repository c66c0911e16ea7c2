package javax.baja.ui.file;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.baja.file.BIFile;
import javax.baja.file.IFileFilter;
import javax.baja.sys.Context;

/**
 * A file filter which accepts files by extension, compared
 * without regard to case.  Directories always pass.
 */
public class ExtFileFilter
  implements IFileFilter
{

  /**
   * @param extensions one or more extensions, separated by commas
   *   or spaces, without the dot.
   */
  public ExtFileFilter(String description, String extensions)
  {
    this.description = description;
    ArrayList list = new ArrayList();
    // Commas and spaces both split. "png, gif" gives two extensions, and runs of separators yield
    // no empty entries.
    StringTokenizer st = new StringTokenizer(extensions, ", ");
    while (st.hasMoreTokens()) list.add(normalize(st.nextToken()));
    this.extensions = (String[])list.toArray(new String[list.size()]);
  }

  public ExtFileFilter(String description, String[] extensions)
  {
    this.description = description;
    this.extensions = new String[extensions.length];
    for(int i=0; i<extensions.length; ++i)
      this.extensions[i] = normalize(extensions[i]);
  }

  /** Image files. */
  public static final ExtFileFilter images = new ExtFileFilter("Images", "png, gif, jpg, jpeg, bmp, svg");

  private static String normalize(String ext)
  {
    ext = ext.trim().toLowerCase();
    // Trimmed, lower-cased and stripped of one leading dot, so ".PNG " becomes "png".
    return ext.startsWith(".") ? ext.substring(1) : ext;
  }

  public String[] getExtensions()
  {
    // A copy, so callers cannot change what the filter accepts.
    return extensions.clone();
  }

  public boolean accept(BIFile file)
  {
    if (file.isDirectory()) return true;
    String ext = file.getExtension();
    // A file with no extension never matches.
    if (ext == null) return false;
    // Lower-cased to match the normalized list, so "JPG" passes as "jpg".
    ext = ext.toLowerCase();
    for(int i=0; i<extensions.length; ++i)
      if (extensions[i].equals(ext)) return true;
    return false;
  }

  public String getDescription(Context cx)
  {
    return description;
  }

  public String toString()
  {
    return description;
  }

  private final String description;
  private final String[] extensions;
}
