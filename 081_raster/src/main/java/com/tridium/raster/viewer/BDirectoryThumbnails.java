/*
 * Workbench view that shows a directory as a grid of thumbnails. Loading the view hands the
 * directory to one BPictureGrid. That grid is the view's content and its transfer widget, and it
 * supplies the only view menu.
 */
package com.tridium.raster.viewer;

import javax.baja.file.BIDirectory;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.workbench.view.BWbView;

/**
 * Shows the files of a directory as a grid of thumbnails.
 *
 */
public class BDirectoryThumbnails
  extends BWbView
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BDirectoryThumbnails()
  {
    // The same grid instance is set as both the displayed content and the transfer widget, so the
    // grid that loads the files is also the one that handles transfers.
    grid = new BPictureGrid();
    this.setContent(grid);
    this.setTransferWidget(grid);
  }

////////////////////////////////////////////////////////////////
// WbView
////////////////////////////////////////////////////////////////

  public BMenu[] getViewMenus() { return new BMenu[] { grid.getViewMenu() }; }

  public void doLoadValue(BObject value, Context cx) throws Exception
  {
    // The loaded value must be a BIDirectory; any other value fails this cast with a
    // ClassCastException before the grid is touched.
    BIDirectory dir = (BIDirectory)value;
    grid.load(dir);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BPictureGrid grid = new BPictureGrid();

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Resolved once at class load.
   */
  public static final Type TYPE = Sys.loadType(BDirectoryThumbnails.class);

}
