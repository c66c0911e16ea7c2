package com.tridium.platDaemon.ui.stationtransfer;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;

/**
 * BStationTransferGridPane lays the station copier out in three columns (local side, commands,
 * remote side) and three rows (headings, folders, station lists).
 */
public class BStationTransferGridPane
  extends BGridPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationTransferGridPane.class);

  public BStationTransferGridPane()
  {
    super(3);
    setColumnAlign(BHalign.fill);
    // The bottom row (index 2) takes the extra height, which is where the station lists sit.
    setStretchColumn(-1);
    setStretchRow(2);
    // Nine named placeholders, so each setter replaces a cell in place and the grid never shifts.
    for (int i=0; i<9; ++i) add("cell" + i, new BNullWidget());
  }

  /**
   * Cell index is row * 3 + column, e.g. centre-right is 1 * 3 + 2 = 5.
   */
  private void set(int i, BWidget w) { set("cell" + i, w); }

  public void setTopLeft(BWidget w) { set(0, w); }
  public void setTopCenter(BWidget w) { set(1, w); }
  public void setTopRight(BWidget w) { set(2, w); }
  public void setCenterLeft(BWidget w) { set(3, w); }
  public void setCenterCenter(BWidget w) { set(4, w); }
  public void setCenterRight(BWidget w) { set(5, w); }
  public void setBottomLeft(BWidget w) { set(6, w); }
  public void setBottomCenter(BWidget w) { set(7, w); }
  public void setBottomRight(BWidget w) { set(8, w); }
}
