/*
 * Renders a spy page about the UI framework. It shows the concrete graphics and UI environment
 * classes plus one Java2D system property, then the system clipboard contents, then the current
 * Mark, with sections separated by rules. Calling UiEnv.get here creates the UI environment if
 * none exists yet.
 */
package com.tridium.ui;

import com.tridium.gx.GxEnv;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.baja.space.Mark;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;

public class UiSpy extends Spy
{
  public void write(SpyWriter out)
    throws Exception
  {
    out.w("User Interface Framework");
    out.w("<hr>");
    dumpProps(out);
    dumpClipboard(out);
    dumpMark(out);
  }

  public void dumpProps(SpyWriter out)
    throws Exception
  {
    out.startProps("Properties");
    out.prop("gx.env",   GxEnv.get().getClass().getName());
    out.prop("ui.env",   UiEnv.get().getClass().getName());
    // Shows undefined when the property is not set.
    out.prop("sun.java2d.noddraw", System.getProperty("sun.java2d.noddraw", "undefined"));
    out.endProps();
  }

  public void dumpClipboard(SpyWriter out)
    throws Exception
  {
    Toolkit tk = Toolkit.getDefaultToolkit();
    Clipboard clip = tk.getSystemClipboard();
    Transferable t = clip.getContents(null);

    out.w("<hr><pre>Clipboard: ").w(t).w("\n");
    if (t != null)
    {
      // Whenever the clipboard is non-empty, its contents are read as the string flavor.
      String text = (String)t.getTransferData(DataFlavor.stringFlavor);
      out.w("-- Text Flavor:\n");
      out.w(text);
      out.w("\n");
    }

    out.w("</pre>\n");
  }

  public void dumpMark(SpyWriter out)
    throws Exception
  {
    Mark m = Mark.getCurrent();
    out.w("<hr><pre>Mark: ").w(m).w("\n");
    if (m != null)
      m.dump(out);

    out.w("</pre>\n");
  }
}
