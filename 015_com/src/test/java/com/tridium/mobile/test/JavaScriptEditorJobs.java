package com.tridium.mobile.test;

import java.awt.Rectangle;
import java.awt.Robot;
import java.io.File;

import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.ui.BDialog;
import javax.baja.ui.BFrame;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetApplication;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.BWindow;
import javax.baja.ui.text.BTextEditor;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

import com.tridium.mobile.px.ui.BJavaScriptCE;
import com.tridium.mobile.px.ui.BJavaScriptFE;
import com.tridium.mobile.px.ui.BMobileJavaScriptButton;
import com.tridium.ui.BOptionDialog;
import com.tridium.ui.UiEnv;

/**
 * The editors of a mobile JavaScript button's script in the desktop shell (a display is needed):
 * the field editor that the script property's facets name, and the cell editor; each edits the
 * script in its dialog, which is given a new script and closed with OK.
 */
public final class JavaScriptEditorJobs
{
  public static String editors() throws Exception
  {
    BWidget.getApplication();
    synchronized (UiEnv.appLock)
    {
      if (UiEnv.app == null)
      {
        UiEnv.app = (BWidgetApplication)BTypeSpec.make("workbench", "WbApplication").getInstance();
        UiEnv.app.start();
      }
    }
    BMobileJavaScriptButton button = new BMobileJavaScriptButton();
    Property script = BMobileJavaScriptButton.javaScript;
    button.set(script, BString.make("alert('pump 1')"));
    StringBuffer r = new StringBuffer();

    // the field editor, as the property sheet makes it for the property
    BWbFieldEditor fe = BWbFieldEditor.makeFor(button.get(script), button.getSlotFacets(script));
    BFrame frame = new BFrame("JavaScript", fe);
    frame.setScreenBounds(40, 40, 300, 80);
    frame.open();
    try
    {
      edit(() -> ((BJavaScriptFE)fe).editJavaScript(), "alert('pump 2')", "javascript-fe.png");
      r.append(fe.getType()).append(": ").append(fe.saveValue());

      // the cell editor of the same script
      BJavaScriptCE ce = new BJavaScriptCE();
      ce.loadValue(button.get(script));
      frame.setContent(ce);
      edit(() -> ce.doButtonPressed(), "alert('pump 3')", "javascript-ce.png");
      r.append('\n').append(ce.getType()).append(": ").append(ce.saveValue());
    }
    finally
    {
      frame.close();
    }
    return r.toString();
  }

  /** Runs the edit, gives the dialog's text editor the text and presses its OK. */
  static void edit(Runnable open, String text, String shot) throws Exception
  {
    Thread t = new Thread(open);
    t.start();
    BTextEditor editor = null;
    for (int i = 0; i < 300 && editor == null; ++i)
    {
      // a dialog is mounted before it shows: closed before then, it would show (modal) after
      for (BWidgetShell s : BWidget.getApplication().getShells()) if (editor == null && s instanceof BWindow && ((BWindow)s).isShowing()) editor = find(s, BTextEditor.class);
      if (editor == null) Thread.sleep(100);
    }
    if (editor == null) throw new AssertionError("no dialog");
    editor.setText(text);
    Thread.sleep(800);
    File dir = new File(System.getProperty("user.dir"), "target");
    javax.imageio.ImageIO.write(new Robot().createScreenCapture(new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize())), "png", new File(dir, shot));
    BWidget w = editor;
    while (!(w instanceof BOptionDialog)) w = w.getParentWidget();
    ((BOptionDialog)w).close(BDialog.OK);
    t.join(30000);
  }

  static <T> T find(BWidget w, Class<T> c)
  {
    if (c.isInstance(w)) return c.cast(w);
    for (BWidget k : w.getChildWidgets()) { T x = find(k, c); if (x != null) return x; }
    return null;
  }
}
