package javax.baja.nhtml;

import java.io.PrintWriter;

import javax.baja.file.BIFileStore;
import javax.baja.file.types.text.BHtmlFile;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIDynamicFile;

/**
 * BNhtmlFile parses and runs a file using NHTML syntax.
 */
public class BNhtmlFile
  extends BHtmlFile
  implements BIDynamicFile
{

/**
   * @return The mime type, which will always be "text/html"
  */
  public String getDynamicMimeType() { return "text/html"; }

  /**
   * Parse/generate this file and stream it to the PrintWriter out.
   * 
   * @param root The root object for this Web op, or this file if null.
   * @param base The current base target for the Web op.
   * @param out  The PrintWriter where the output is written.
   */
  public void write(Object root, OrdTarget base, PrintWriter out)
    throws Exception
  {
    // With no root given, the file itself serves as the root for the page.
    if (root == null) root = this;
    new NhtmlGen(this).write(root, base, out);
  }

////////////////////////////////////////////////////////////////
// BIFile
////////////////////////////////////////////////////////////////

  /**
   * @return The mime type, which will always be "text/html"
   */
  public String getMimeType() { return "text/html"; }
  
  private static final BIcon icon = BIcon.std("files/html.png");

  /**
   * @return The icon for this component
   */
  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Load the named class; unless isArray is set, the component
   * type of the named array class is returned.
   */
  static Class loadClass(String name, boolean isArray)
  {
    try
    { 
      Class c = Class.forName(name); 
      if (!isArray) c = c.getComponentType();
      return c;
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }

  static { cachedBNhtmlFileClass  = loadClass("[Ljavax.baja.nhtml.BNhtmlFile;", false); }
  static Class cachedBNhtmlFileClass;
  
  /**
   * Get this component type.
   */
  public Type getType() { return TYPE; }
  /**
   * This static field hold this component type.
   */
  public static final Type TYPE = (Type)Sys.loadType(cachedBNhtmlFileClass);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /** 
   * Construct a file backed by the given file store.
   */
  public BNhtmlFile(BIFileStore store) { super(store); }

  /**
   * Default constructor.
   */
  public BNhtmlFile() {}

}
