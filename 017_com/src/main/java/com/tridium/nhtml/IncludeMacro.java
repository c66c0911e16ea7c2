package com.tridium.nhtml;

import java.io.PrintWriter;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BObject;
import javax.baja.web.BIDynamicFile;

/**
 * IncludeMacro includes another file into the stream.
 * The stream can use any macro that is used by a top
 * level BDynamicFile.  The Elems are not introspected
 * until the file is parsed, which is done at the time
 * the nhtml file gets rendered.
 */
public class IncludeMacro
  extends MacroElem
{
  public IncludeMacro(String filePath)
  {
    // The ord is parsed at construction, but the file is resolved again on every write.
    this.fileOrd = BOrd.make(filePath);
  }

  public OrdTarget write(Object base, OrdTarget target, PrintWriter out)
  {
    try
    {
      BObject obj = fileOrd.resolve().get();
      BIFile file = (BIFile)obj;
      // Files that are not dynamic are silently skipped.
      if (file instanceof BIDynamicFile)
      {
        // delegate nhtml resolution to the included file
        ((BIDynamicFile)file).write(base, target, out);
      }
    }
    catch (Exception e)
    {
      // Failures go into the page output instead of aborting the render.
      out.print("Error: cannot include file "+fileOrd+". ");
      out.print(e.getMessage());
      e.printStackTrace();
    }
    return target;
  }

  private BOrd fileOrd;
}
