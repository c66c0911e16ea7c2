package com.tridium.videoDriver.ui.multistream;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

/**
 * BVideoMultistreamGrid2x2Pane is slot-o-matic code
 * for a 2-by-2 grid.
 */
public class BVideoMultistreamGrid2x2Pane extends BPane
{
  /*-
  class BVideoMultistreamGrid2x2Pane
  {
    properties
    {
      row1Col1 : BWidget
      @nullWidget = new BNullWidget();

      row1Col2 : BWidget
      @nullWidget = new BNullWidget();

      row2Col1 : BWidget
      @nullWidget = new BNullWidget();

      row2Col2 : BWidget
      @nullWidget = new BNullWidget();
    }
    actions
    {
    }
  }
  -*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "row1Col1"

  /**
   * Slot for the <code>row1Col1</code> property.
   * @see #getRow1Col1
   * @see #setRow1Col1
   */
  public static final Property row1Col1 = newProperty(0, new BNullWidget(), null);

  /**
   * Get the <code>row1Col1</code> property.
   * @see #row1Col1
   */
  public BWidget getRow1Col1() { return (BWidget)get(row1Col1); }

  /**
   * Set the <code>row1Col1</code> property.
   * @see #row1Col1
   */
  public void setRow1Col1(BWidget v) { set(row1Col1, v, null); }

  //endregion Property "row1Col1"

  //region Property "row1Col2"

  /**
   * Slot for the <code>row1Col2</code> property.
   * @see #getRow1Col2
   * @see #setRow1Col2
   */
  public static final Property row1Col2 = newProperty(0, new BNullWidget(), null);

  /**
   * Get the <code>row1Col2</code> property.
   * @see #row1Col2
   */
  public BWidget getRow1Col2() { return (BWidget)get(row1Col2); }

  /**
   * Set the <code>row1Col2</code> property.
   * @see #row1Col2
   */
  public void setRow1Col2(BWidget v) { set(row1Col2, v, null); }

  //endregion Property "row1Col2"

  //region Property "row2Col1"

  /**
   * Slot for the <code>row2Col1</code> property.
   * @see #getRow2Col1
   * @see #setRow2Col1
   */
  public static final Property row2Col1 = newProperty(0, new BNullWidget(), null);

  /**
   * Get the <code>row2Col1</code> property.
   * @see #row2Col1
   */
  public BWidget getRow2Col1() { return (BWidget)get(row2Col1); }

  /**
   * Set the <code>row2Col1</code> property.
   * @see #row2Col1
   */
  public void setRow2Col1(BWidget v) { set(row2Col1, v, null); }

  //endregion Property "row2Col1"

  //region Property "row2Col2"

  /**
   * Slot for the <code>row2Col2</code> property.
   * @see #getRow2Col2
   * @see #setRow2Col2
   */
  public static final Property row2Col2 = newProperty(0, new BNullWidget(), null);

  /**
   * Get the <code>row2Col2</code> property.
   * @see #row2Col2
   */
  public BWidget getRow2Col2() { return (BWidget)get(row2Col2); }

  /**
   * Set the <code>row2Col2</code> property.
   * @see #row2Col2
   */
  public void setRow2Col2(BWidget v) { set(row2Col2, v, null); }

  //endregion Property "row2Col2"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Type for this class.
   */
  public static final Type TYPE = Sys.loadType(BVideoMultistreamGrid2x2Pane.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public void doLayout( BWidget[] widgets )
  {
    // The superclass layout runs first; each slot's bounds are then set explicitly below, which
    // overrides anything it placed.
    super.doLayout( widgets );

    double width = getWidth();
    double height = getHeight();

    // Each cell is half the pane in both directions. For a 400 by 300 pane every cell is 200 by
    // 150, and the right column starts at x = 200.
    getRow1Col1().setBounds( 0, 0, width / 2, height / 2 );
    getRow1Col2().setBounds( width / 2, 0, width / 2, height / 2 );
    getRow2Col1().setBounds( 0, height / 2, width / 2, height / 2 );
    // The four cells tile the pane with no gap or overlap, and slots left at their default stay
    // empty null widgets.
    getRow2Col2().setBounds( width / 2, height / 2, width / 2, height / 2  );
  }

}
