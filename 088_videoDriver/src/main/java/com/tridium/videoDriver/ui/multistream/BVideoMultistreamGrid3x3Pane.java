package com.tridium.videoDriver.ui.multistream;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

/**
 * BVideoMultistreamGrid3x3Pane is slot-o-matic code
 * for a 3-by-3 grid.
 */
public class BVideoMultistreamGrid3x3Pane extends BPane
{
  /*-
  class BVideoMultistreamGrid3x3Pane
  {
    properties
    {
      row1Col1 : BWidget
      @nullWidget = new BNullWidget();

      row1Col2 : BWidget
      @nullWidget = new BNullWidget();

      row1Col3 : BWidget
      @nullWidget = new BNullWidget();

      row2Col1 : BWidget
      @nullWidget = new BNullWidget();

      row2Col2 : BWidget
      @nullWidget = new BNullWidget();

      row2Col3 : BWidget
      @nullWidget = new BNullWidget();

      row3Col1 : BWidget
      @nullWidget = new BNullWidget();

      row3Col2 : BWidget
      @nullWidget = new BNullWidget();

      row3Col3 : BWidget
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

  //region Property "row1Col3"

  /**
   * Slot for the <code>row1Col3</code> property.
   * @see #getRow1Col3
   * @see #setRow1Col3
   */
  public static final Property row1Col3 = newProperty(0, new BNullWidget(), null);

  /**
   * Get the <code>row1Col3</code> property.
   * @see #row1Col3
   */
  public BWidget getRow1Col3() { return (BWidget)get(row1Col3); }

  /**
   * Set the <code>row1Col3</code> property.
   * @see #row1Col3
   */
  public void setRow1Col3(BWidget v) { set(row1Col3, v, null); }

  //endregion Property "row1Col3"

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

  //region Property "row2Col3"

  /**
   * Slot for the <code>row2Col3</code> property.
   * @see #getRow2Col3
   * @see #setRow2Col3
   */
  public static final Property row2Col3 = newProperty(0, new BNullWidget(), null);

  /**
   * Get the <code>row2Col3</code> property.
   * @see #row2Col3
   */
  public BWidget getRow2Col3() { return (BWidget)get(row2Col3); }

  /**
   * Set the <code>row2Col3</code> property.
   * @see #row2Col3
   */
  public void setRow2Col3(BWidget v) { set(row2Col3, v, null); }

  //endregion Property "row2Col3"

  //region Property "row3Col1"

  /**
   * Slot for the <code>row3Col1</code> property.
   * @see #getRow3Col1
   * @see #setRow3Col1
   */
  public static final Property row3Col1 = newProperty(0, new BNullWidget(), null);

  /**
   * Get the <code>row3Col1</code> property.
   * @see #row3Col1
   */
  public BWidget getRow3Col1() { return (BWidget)get(row3Col1); }

  /**
   * Set the <code>row3Col1</code> property.
   * @see #row3Col1
   */
  public void setRow3Col1(BWidget v) { set(row3Col1, v, null); }

  //endregion Property "row3Col1"

  //region Property "row3Col2"

  /**
   * Slot for the <code>row3Col2</code> property.
   * @see #getRow3Col2
   * @see #setRow3Col2
   */
  public static final Property row3Col2 = newProperty(0, new BNullWidget(), null);

  /**
   * Get the <code>row3Col2</code> property.
   * @see #row3Col2
   */
  public BWidget getRow3Col2() { return (BWidget)get(row3Col2); }

  /**
   * Set the <code>row3Col2</code> property.
   * @see #row3Col2
   */
  public void setRow3Col2(BWidget v) { set(row3Col2, v, null); }

  //endregion Property "row3Col2"

  //region Property "row3Col3"

  /**
   * Slot for the <code>row3Col3</code> property.
   * @see #getRow3Col3
   * @see #setRow3Col3
   */
  public static final Property row3Col3 = newProperty(0, new BNullWidget(), null);

  /**
   * Get the <code>row3Col3</code> property.
   * @see #row3Col3
   */
  public BWidget getRow3Col3() { return (BWidget)get(row3Col3); }

  /**
   * Set the <code>row3Col3</code> property.
   * @see #row3Col3
   */
  public void setRow3Col3(BWidget v) { set(row3Col3, v, null); }

  //endregion Property "row3Col3"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Type for this class.
   */
  public static final Type TYPE = Sys.loadType(BVideoMultistreamGrid3x3Pane.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public void doLayout( BWidget[] widgets )
  {
    // The superclass layout runs first, and the explicit bounds below replace whatever it set for
    // each slot.
    super.doLayout( widgets );

    double width = getWidth();
    double height = getHeight();

    // Every cell is one third of the pane's width and height. For a 300 by 240 pane each cell is
    // 100 by 80.
    getRow1Col1().setBounds( 0, 0, width / 3, height / 3 );
    getRow1Col2().setBounds( width / 3, 0, width / 3, height / 3 );
    // The third column starts at 2 * width / 3, which is x = 200 for a width of 300, so the
    // columns meet with no gap.
    getRow1Col3().setBounds( 2 * width / 3, 0, width / 3, height / 3 );

    // The second row starts one cell height down, at y = 80 for a height of 240.
    getRow2Col1().setBounds( 0, height / 3, width / 3, height / 3 );
    getRow2Col2().setBounds( width / 3, height / 3, width / 3, height / 3  );
    getRow2Col3().setBounds( 2 * width / 3, height / 3, width / 3, height / 3  );

    // The third row starts at 2 * height / 3, which is y = 160 for a height of 240, so it ends at
    // the pane's bottom edge.
    getRow3Col1().setBounds( 0, 2 * height / 3, width / 3, height / 3 );
    getRow3Col2().setBounds( width / 3, 2 * height / 3, width / 3, height / 3  );
    // Offsets are computed in double arithmetic, so a width that does not divide by three still
    // fills the pane without rounding gaps.
    getRow3Col3().setBounds( 2 * width / 3, 2 * height / 3, width / 3, height / 3  );
  }

}
