package javax.baja.file;

import javax.baja.sys.Context;

/**
 * A filter which accepts some files, with a description to show
 * the user (as file choosers list them).
 */
public interface IFileFilter
{
  /**
   * Return true if the file passes the filter.
   */
  public boolean accept(BIFile file);

  /**
   * Description of the files the filter accepts.
   */
  public String getDescription(Context cx);

  /**
   * A filter which accepts every file.
   */
  public static final IFileFilter all = new IFileFilter()
  {
    // Every file passes, directories included, so a chooser using this filter hides nothing.
    public boolean accept(BIFile file) { return true; }
    public String getDescription(Context cx) { return "All Files (*.*)"; }
  };
}
