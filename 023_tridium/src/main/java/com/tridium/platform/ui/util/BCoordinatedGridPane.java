package com.tridium.platform.ui.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BGridPane;

/**
 * BCoordinatedGridPane is the grid pane that the platform's views lay their
 * label and widget pairs out in (see LabelUtil), row by row.
 */
public class BCoordinatedGridPane
  extends BGridPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCoordinatedGridPane.class);

  public BCoordinatedGridPane()
  {
  }

  /**
   * The grid fills each row with columnCount cells; the no-argument constructor keeps BGridPane's
   * own count.
   */
  public BCoordinatedGridPane(int columnCount)
  {
    super(columnCount);
  }
}
