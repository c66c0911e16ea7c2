package com.tridium.platform.ui.util;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.file.BFileChooser;

/**
 * BFileChooserDialog asks for files to open through the toolkit's file chooser, titled as given.
 */
public class BFileChooserDialog
  extends BObject
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileChooserDialog.class);

  /** The file chosen, or null when the chooser was cancelled. */
  public static BIFile chooseFile(BWidget owner, String title)
  {
    BIFile[] files = choose(owner, title, false);
    // Only the first file is returned; an empty array (the chooser cancelled) gives null.
    return files.length == 0 ? null : files[0];
  }

  /** The files chosen; none when the chooser was cancelled. */
  public static BIFile[] chooseFiles(BWidget owner, String title)
  {
    return choose(owner, title, true);
  }

  private static BIFile[] choose(BWidget owner, String title, boolean multiple)
  {
    BFileChooser chooser = BFileChooser.makeOpen(owner);
    chooser.setTitle(title);
    BOrd[] ords = chooser.show(multiple);
    // A null from the chooser becomes an empty array, so callers never get null.
    if (ords == null) return new BIFile[0];
    BIFile[] files = new BIFile[ords.length];
    // Each ord is resolved to what it names; the cast throws ClassCastException if that is not a
    // BIFile.
    for (int i=0; i<ords.length; ++i) files[i] = (BIFile)ords[i].get();
    return files;
  }
}
