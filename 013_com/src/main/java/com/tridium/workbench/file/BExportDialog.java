package com.tridium.workbench.file;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;

/**
 * BExportDialog exports the value an ord resolves to: it asks for the
 * file to write, writes the value there as a value document (bog XML),
 * and opens the file with the desktop's own application when asked to.
 */
public final class BExportDialog
{
  /**
   * Export what ord resolves to; with launch the written file is then
   * opened outside the shell.  Cancelling writes nothing.
   */
  public static CommandArtifact invoke(BWidget owner, BOrd ord, boolean launch)
    throws Exception
  {
    BObject target = ord.get();
    if (!(target instanceof BValue))
      throw new IllegalArgumentException("Cannot export " + ord + ": not a value");
    String name = ord.toString();
    int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf(':'));
    String def = new File(System.getProperty("user.home"), name.substring(slash+1) + ".bog").getPath();
    String path = BDialog.prompt(owner, "Export To File", def, 40);
    if (path == null || path.trim().length() == 0) return null;
    File file = export((BValue)target, new File(path.trim()));
    if (launch) launchExternal(file);
    return null;
  }

  /**
   * Write the value to the file as a value document.
   */
  public static File export(BValue value, File file)
    throws Exception
  {
    File dir = file.getAbsoluteFile().getParentFile();
    if (dir != null) dir.mkdirs();
    String doc = ValueDocEncoder.marshal(value);
    OutputStream out = new FileOutputStream(file);
    try { out.write(doc.getBytes("UTF-8")); }
    finally { out.close(); }
    return file;
  }

  private BExportDialog() {}

  /**
   * Open the file with the application the desktop gives its kind.
   */
  public static void launchExternal(File file)
    throws IOException
  {
    if (!file.exists()) throw new IOException("No such file: " + file);
    if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
      throw new IOException("The desktop cannot open files here: " + file);
    Desktop.getDesktop().open(file);
  }
}
