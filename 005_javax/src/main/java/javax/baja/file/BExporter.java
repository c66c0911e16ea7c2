package javax.baja.file;

import javax.baja.agent.BIAgent;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BExporter is an agent which can be used to export
 * instances as files.
 * 
 */
public abstract class BExporter
  extends BComponent
  implements BIAgent
{ 
  /**
   * Return the file type for the exported file.
   */
  public abstract TypeInfo getFileType();

  /**
   * Return file extension for the exported file.
   */
  public abstract String getFileExtension();

  /**
   * Return MIME type for exported file.
   */
  public final String getFileMimeType()
  {
    // Builds an instance of the file type just to ask its MIME type. That type must therefore
    // produce a BIFile, or the cast throws ClassCastException.
    return ((BIFile)getFileType().getInstance()).getMimeType();
  }

  /**
   * Export the file.
   */
  public abstract void export(ExportOp op) throws Exception;
  
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BExporter.class);
  /**
   * @return the ObjectType representing the Java class: {@code BExporter}
   */
  @Override
  public Type getType() { return TYPE; }
}
