package javax.baja.file;

import java.io.OutputStream;

import javax.baja.naming.OrdTarget;

/**
 * An ExportOp is an OrdTarget paired with the output stream
 * the target is exported to.
 */
public abstract class ExportOp
  extends OrdTarget
{                                

  /**
   * Factory method to make an ExportOp for a given target.
   */
  public static ExportOp make(OrdTarget target, OutputStream out) throws Exception
  {
    return new BasicExportOp(target, out);
  }

  /**
   * Default implementation that simply hands back the stream it was built with.
   */
  static class BasicExportOp
    extends ExportOp
  {     
    /**
     * The stream is held as given; this class neither opens nor closes it.
     */
    BasicExportOp(OrdTarget target, OutputStream out) { super(target); this.out = out; } 
    
    public OutputStream getOutputStream() { return out; }
    
    OutputStream out;
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  protected ExportOp(OrdTarget target) { super(target); }

////////////////////////////////////////////////////////////////
// ExportOp
////////////////////////////////////////////////////////////////
 
  public abstract OutputStream getOutputStream();
}
