package com.tridium.pdf;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.log.Log;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.BWidget;

/**
 * Utilities for converting UI widgets to PDF.
 */
public class PdfUtil
{
  /**
   * Find and initialize the appropriate PDF widget to represent the 
   * widget passed in. The fromWidget method of the 
   * BIPdfWidget is called to allow the PDF representation to set itself
   * up with the correct values based on the widget.
   *
   * @param w the widget to convert to PDF
   * @param op the current PDF export operation
   * @return the PDF representation of the widget, or null if it cannot be
   *  converted
   */
  public static BWidget getWidget(BWidget w, PdfOp op)
  {
    // A widget that already is a PDF widget is returned unchanged and fromWidget is not called on
    // it.
    if(w instanceof BIPdfWidget)
    {
      return w;
    }
  
    AgentList agents = w.getAgents().filter(filter);
    if (agents.size() > 0)
    {
      // Uses the default agent when several match; a fresh instance is made on every call, so each
      // result is separate from the source widget.
      BIPdfWidget pw = (BIPdfWidget)agents.getDefault().getInstance();
      pw.fromWidget(w, op);
      return (BWidget)pw;
    }
    
    return null;

  }
  
  /**
   * Utility method to copy all frozen properties of the second
   * widget onto the first.
   */
  public static void copyFrozenProps(BWidget to, BWidget from)
  {
    SlotCursor sc = from.getProperties();
    while(sc.next())
    {
      Property p = sc.property();
      if (p.isFrozen())
      {
        // Existing properties on the target are overwritten; missing ones are added under the same
        // name, so the target's other slots stay.
        if (to.get(p.getName()) != null)
        {
          to.set(p.getName(), from.get(p));
        }
        else
        {
          to.add(p.getName(), from.get(p));
        }
      }
    }
  }
  
  /**
   * Only agents whose type is BIPdfWidget are considered, which makes the cast in getWidget hold.
   */
  static AgentFilter filter = AgentFilter.is(BIPdfWidget.TYPE);

  public static final Log log = Log.getLog("pdf");

}
