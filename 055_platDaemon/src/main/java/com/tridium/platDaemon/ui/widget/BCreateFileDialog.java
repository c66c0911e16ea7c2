package com.tridium.platDaemon.ui.widget;

import java.io.File;

import com.tridium.platform.ui.util.BStringPromptDialog;

import javax.baja.file.FilePath;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BCreateFileDialog asks for the name of a file of this computer to create: a name without a
 * folder goes into the folder given (null: the user's home folder), one without an extension gets
 * the extension given.
 */
public class BCreateFileDialog
  extends BStringPromptDialog
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCreateFileDialog.class);

  /** The path of the file named, or null when canceled. */
  public static FilePath getPath(BWidget owner, File dir, String title, String message, String initial, String extension)
  {
    String name = getString(owner, null, title, message, initial == null ? "" : initial, null, false);
    if (name == null) return null;
    // The extension is added only when the last name has no dot: "dir.d/log" with "txt" becomes
    // "dir.d/log.txt", while "a.log" is kept.
    if (extension != null && new File(name).getName().indexOf('.') < 0) name = name + "." + extension;
    File f = new File(name);
    // A relative name resolves against dir, or against the user's home folder when dir is null.
    if (!f.isAbsolute()) f = new File(dir != null ? dir : new File(System.getProperty("user.home")), name);
    String p = f.getAbsolutePath().replace(File.separatorChar, '/');
    // Paths are given a leading '/', so a Windows path such as C:/x becomes /C:/x.
    return new FilePath(p.startsWith("/") ? p : "/" + p);
  }
}
