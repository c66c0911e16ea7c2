// Stands in for a part this project does not ship: the file types of the module "file".
package javax.baja.file.types.application;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BApplicationFile is the base of the file types of other applications: files the runtime keeps
 * but does not show, which the shell hands to their application.
 */
public class BApplicationFile
  extends BDataFile
{
  public BApplicationFile(BIFileStore store)
  {
    super(store);
  }

  public BApplicationFile()
  {
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BApplicationFile.class);
}
