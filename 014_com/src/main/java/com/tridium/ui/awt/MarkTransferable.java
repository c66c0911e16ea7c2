/*
 * Wraps a Mark for AWT data transfer, offering it both as a mark flavor and as text. The text is
 * the mark's string format, taken once at construction. getTransferData returns the Mark for the
 * mark flavor, and the string for the string flavor or any MIME type starting with "text".
 * isDataFlavorSupported accepts only the two listed flavors.
 */
package com.tridium.ui.awt;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.baja.space.Mark;

/**
 * The MarkTransferable is a Transferable for a Mark.
 */
public class MarkTransferable implements Transferable
{
    public static MarkTransferable make(Mark mark)
    {
        return new MarkTransferable(mark);
    }
                                          
  public Object getTransferData(DataFlavor flavor)
    throws IOException, UnsupportedFlavorException
  {            
    if (flavor.equals(markFlavor))
      return mark;
    else if (flavor.equals(DataFlavor.stringFlavor) || 
             flavor.getMimeType().startsWith("text"))
      return string;    
    else
      throw new UnsupportedFlavorException(flavor);
    
  }
  
  public DataFlavor[] getTransferDataFlavors()
  {            
    // A copy is returned so callers cannot change the shared static array.
    return flavors.clone();
  }
  
  public boolean isDataFlavorSupported(DataFlavor flavor)
  {
    DataFlavor[] list = getTransferDataFlavors();
    for(int i=0; i<list.length; ++i)
      if (flavor.equals(list[i])) return true;
    return false;
  }
  
  static DataFlavor createFlavor()
  {    
    try 
    {
      // On any error the stack trace is printed and null becomes markFlavor.
      return ((AwtUiEnv)AwtUiEnv.get()).makeMarkDataFlavor();
    }
    catch(Throwable e)
    {
      e.printStackTrace();
      return null;
    }
  }
  
  static
  {
    markFlavor = createFlavor();
    flavors = new DataFlavor[] { MarkTransferable.markFlavor, DataFlavor.stringFlavor };
  }
  
  MarkTransferable(Mark mark)
  {
    this.mark = mark;
    // Computed once, so later changes to the mark do not change the text offered.
    this.string = mark.toStringFormat();    
  }

  public static final DataFlavor markFlavor;
  
  static DataFlavor[] flavors;
  
  String string;
  Mark mark;                       
}
