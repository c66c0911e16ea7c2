/*
 * Converts between the framework's TransferEnvelope and AWT Transferable objects, and exposes the
 * system clipboard through ClipboardManager, whose getContents and setContents route through
 * fromAwt and toAwt. Only string and mark data are handled. Clearing is modelled by storing a
 * StringSelection of a sentinel string, which fromAwt turns back into null.
 */
package com.tridium.ui.awt;

import com.tridium.ui.UiEnv;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.baja.space.Mark;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.transfer.UnsupportedFormatException;

/**
 * TransferManager is responsible for managing AWT clipboard
 * via the javax.baja.ui.transfer module for data exchange.
 */
public class TransferManager
{

//////////////////////////////////////////////////////////////////////////
// UiEnv
//////////////////////////////////////////////////////////////////////////

  public static final ClipboardManager defaultClipboardManager = 
    new ClipboardManager(Toolkit.getDefaultToolkit().getSystemClipboard());

//////////////////////////////////////////////////////////////////////////
// Conversion
//////////////////////////////////////////////////////////////////////////

  public static Transferable toAwt(TransferEnvelope envelope)
  {
    // A null envelope stores the sentinel selection instead of clearing the clipboard, so a later
    // read through fromAwt yields null.
    if (envelope == null) 
    {
      return empty;
    }

    // Only the first format decides the conversion; an envelope whose first format is neither
    // string nor mark throws IllegalStateException.
    TransferFormat[] formats = envelope.getFormats();

    // string
    if (formats[0].equals(TransferFormat.string))
    {
      String s = (String)envelope.getData(TransferFormat.string);
      return new StringSelection(s);
    }

    // mark
    if (formats[0].equals(TransferFormat.mark))
    {
      Mark mark = (Mark)envelope.getData(TransferFormat.mark);
      return MarkTransferable.make(mark);
    }

    throw new IllegalStateException("Unknown transfer envelope");
  }

  public static TransferEnvelope fromAwt(Transferable t)
  {
    if (t == null)
      return null;

    try
    {

      // mark
      if (t.isDataFlavorSupported(MarkTransferable.markFlavor))
      {
        Mark mark = (Mark)t.getTransferData(MarkTransferable.markFlavor);
        return TransferEnvelope.make(mark);
      }

      // string
      String s = (String)t.getTransferData(DataFlavor.stringFlavor);
      // Text equal to the sentinel means the clipboard was cleared through toAwt(null), so no
      // envelope is returned.
      if (s.equals(emptyString)) return null;
      return TransferEnvelope.make(s);
    }
    catch(Exception e)
    {
      // Any failure inside the try, such as a missing string flavor or data of an unexpected type,
      // is rethrown as UnsupportedFormatException.
      throw new UnsupportedFormatException(e);
    }
  }

  static final String emptyString = "!_empty_*&^";
  static final StringSelection empty = new StringSelection(emptyString);

//////////////////////////////////////////////////////////////////////////
// ClipboardManager
//////////////////////////////////////////////////////////////////////////

  static public class ClipboardManager
    implements UiEnv.ClipboardManager 
  {
      
    public ClipboardManager(Clipboard awtClipboard)
    { 
      this.awtClipboard = awtClipboard;
    }

    public TransferEnvelope getContents()
    {
      Transferable t = awtClipboard.getContents(null);
      return fromAwt(t);
    }

    public void setContents(TransferEnvelope te)
    {
      // null te is a clearContents
      Transferable t = toAwt(te);
      // The owner argument is null, so no ClipboardOwner is told when other content replaces this.
      awtClipboard.setContents(t, null);
    }

    Clipboard awtClipboard;

  }

}
