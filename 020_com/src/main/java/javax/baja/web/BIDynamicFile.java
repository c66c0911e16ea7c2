package javax.baja.web;

import java.io.PrintWriter;

import javax.baja.file.BIFile;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDynamicFile is a file whose content the web service makes for
 * each request (a page template) rather than sending its bytes.
 */
public interface BIDynamicFile
  extends BIFile, BInterface
{
  /**
   * Write the content for the request.
   *
   * @param root the root object of the request, or null for the file itself
   * @param base the target the request resolved to
   * @param out  where the content goes
   */
  public void write(Object root, OrdTarget base, PrintWriter out)
    throws Exception;

  /**
   * Type of the interface, used to check whether a file's type is a dynamic file.
   */
  public static final Type TYPE = Sys.loadType(BIDynamicFile.class);
}
