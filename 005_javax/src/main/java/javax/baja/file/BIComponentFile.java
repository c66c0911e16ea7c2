package javax.baja.file;

import javax.baja.space.Mark;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIComponentFile is a file whose contents are components,
 * which can be read out to be copied into a component space.
 */
public interface BIComponentFile
  extends BIFile
{
  /**
   * The Type of this interface, loaded through Sys when the interface is first initialized.
   */
  public static final Type TYPE = Sys.loadType(BIComponentFile.class);

  /**
   * Read the top level components of the file, with their names.
   */
  public Mark readComponents()
    throws Exception;
}
