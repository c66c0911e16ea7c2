package com.tridium.videoDriver.ui.multistream;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

/**
 * BVideoMultistreamGrid4x4Pane is slot-o-matic code
 * for a 4-by-4 grid.
 */
public class BVideoMultistreamGrid4x4Pane
  extends     BPane
{
  /*-
  class BVideoMultistreamGrid4x4Pane
  {
    properties
    {
      row1Col1 : BWidget
      @nullWidget = new BNullWidget();

      row1Col2 : BWidget
      @nullWidget = new BNullWidget();

      row1Col3 : BWidget
      @nullWidget = new BNullWidget();

      row1Col4 : BWidget
      @nullWidget = new BNullWidget();

      row2Col1 : BWidget
      @nullWidget = new BNullWidget();

      row2Col2 : BWidget
      @nullWidget = new BNullWidget();

      row2Col3 : BWidget
      @nullWidget = new BNullWidget();

      row2Col4 : BWidget
      @nullWidget = new BNullWidget();

      row3Col1 : BWidget
      @nullWidget = new BNullWidget();

      row3Col2 : BWidget
      @nullWidget = new BNullWidget();

      row3Col3 : BWidget
      @nullWidget = new BNullWidget();

      row3Col4 : BWidget
      @nullWidget = new BNullWidget();

      row4Col1 : BWidget
      @nullWidget = new BNullWidget();

      row4Col2 : BWidget
      @nullWidget = new BNullWidget();

      row4Col3 : BWidget
      @nullWidget = new BNullWidget();

      row4Col4 : BWidget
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

  //region Property "row1Col4"

  /**
   * Slot for the <code>row1Col4</code> property.
   * @see #getRow1Col4
   * @see #setRow1Col4
   */
  public static final Property row1Col4 = newProperty(0, new BNullWidget(), null);

  /**
   * Get the <code>row1Col4</code> property.
   * @see #row1Col4
   */
  public BWidget getRow1Col4() { return (BWidget)get(row1Col4); }

  /**
   * Set the <code>row1Col4</code> property.
   * @see #row1Col4
   */
  public void setRow1Col4(BWidget v) { set(row1Col4, v, null); }

  //endregion Property "row1Col4"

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

  //region Property "row2Col4"

  /**
   * Slot for the <code>row2Col4</code> property.
   * @see #getRow2Col4
   * @see #setRow2Col4
   */
  public static final Property row2Col4 = newProperty(0, new BNullWidget(), null);

  /**
   * Get the <code>row2Col4</code> property.
   * @see #row2Col4
   */
  public BWidget getRow2Col4() { return (BWidget)get(row2Col4); }

  /**
   * Set the <code>row2Col4</code> property.
   * @see #row2Col4
   */
  public void setRow2Col4(BWidget v) { set(row2Col4, v, null); }

  //endregion Property "row2Col4"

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

  //region Property "row3Col4"

  /**
   * Slot for the <code>row3Col4</code> property.
   * @see #getRow3Col4
   * @see #setRow3Col4
   */
  public static final Property row3Col4 = newProperty(0, new BNullWidget(), null);

  /**
   * Get the <code>row3Col4</code> property.
   * @see #row3Col4
   */
  public BWidget getRow3Col4() { return (BWidget)get(row3Col4); }

  /**
   * Set the <code>row3Col4</code> property.
   * @see #row3Col4
   */
  public void setRow3Col4(BWidget v) { set(row3Col4, v, null); }

  //endregion Property "row3Col4"

  //region Property "row4Col1"

  /**
   * Slot for the <code>row4Col1</code> property.
   * @see #getRow4Col1
   * @see #setRow4Col1
   */
  public static final Property row4Col1 = newProperty(0, new BNullWidget(), null);

  /**
   * Get the <code>row4Col1</code> property.
   * @see #row4Col1
   */
  public BWidget getRow4Col1() { return (BWidget)get(row4Col1); }

  /**
   * Set the <code>row4Col1</code> property.
   * @see #row4Col1
   */
  public void setRow4Col1(BWidget v) { set(row4Col1, v, null); }

  //endregion Property "row4Col1"

  //region Property "row4Col2"

  /**
   * Slot for the <code>row4Col2</code> property.
   * @see #getRow4Col2
   * @see #setRow4Col2
   */
  public static final Property row4Col2 = newProperty(0, new BNullWidget(), null);

  /**
   * Get the <code>row4Col2</code> property.
   * @see #row4Col2
   */
  public BWidget getRow4Col2() { return (BWidget)get(row4Col2); }

  /**
   * Set the <code>row4Col2</code> property.
   * @see #row4Col2
   */
  public void setRow4Col2(BWidget v) { set(row4Col2, v, null); }

  //endregion Property "row4Col2"

  //region Property "row4Col3"

  /**
   * Slot for the <code>row4Col3</code> property.
   * @see #getRow4Col3
   * @see #setRow4Col3
   */
  public static final Property row4Col3 = newProperty(0, new BNullWidget(), null);

  /**
   * Get the <code>row4Col3</code> property.
   * @see #row4Col3
   */
  public BWidget getRow4Col3() { return (BWidget)get(row4Col3); }

  /**
   * Set the <code>row4Col3</code> property.
   * @see #row4Col3
   */
  public void setRow4Col3(BWidget v) { set(row4Col3, v, null); }

  //endregion Property "row4Col3"

  //region Property "row4Col4"

  /**
   * Slot for the <code>row4Col4</code> property.
   * @see #getRow4Col4
   * @see #setRow4Col4
   */
  public static final Property row4Col4 = newProperty(0, new BNullWidget(), null);

  /**
   * Get the <code>row4Col4</code> property.
   * @see #row4Col4
   */
  public BWidget getRow4Col4() { return (BWidget)get(row4Col4); }

  /**
   * Set the <code>row4Col4</code> property.
   * @see #row4Col4
   */
  public void setRow4Col4(BWidget v) { set(row4Col4, v, null); }

  //endregion Property "row4Col4"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Type for this class.
   */
  public static final Type TYPE = Sys.loadType(BVideoMultistreamGrid4x4Pane.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BVideoMultistreamGrid4x4Pane()
  {
    super();
  }

  public void doLayout( BWidget[] widgets )
  {
    // The superclass layout runs first; the sixteen explicit bounds below then decide where every
    // slot goes.
    super.doLayout( widgets );

    double width = getWidth();
    double height = getHeight();

    // Each cell is one quarter of the pane. For a 400 by 320 pane, sectionWidth is 100 and
    // sectionHeight is 80.
    double sectionWidth = width /4;
    double sectionHeight = height / 4;

    // Column k starts at (k - 1) * sectionWidth and row r at (r - 1) * sectionHeight, so cell
    // row3Col4 of a 400 by 320 pane starts at (300, 160).
    getRow1Col1().setBounds( 0, 0, sectionWidth, sectionHeight);
    getRow1Col2().setBounds( sectionWidth, 0, sectionWidth, sectionHeight);
    getRow1Col3().setBounds( 2 * sectionWidth, 0, sectionWidth, sectionHeight );
    // The last column starts at 3 * sectionWidth and ends exactly at the pane's right edge,
    // because the four quarters add up to the full width.
    getRow1Col4().setBounds( 3 * sectionWidth, 0, sectionWidth, sectionHeight );

    getRow2Col1().setBounds( 0, sectionHeight, sectionWidth, sectionHeight);
    getRow2Col2().setBounds( sectionWidth, sectionHeight, sectionWidth, sectionHeight);
    getRow2Col3().setBounds( 2  * sectionWidth, sectionHeight, sectionWidth, sectionHeight );
    getRow2Col4().setBounds( 3  * sectionWidth, sectionHeight, sectionWidth, sectionHeight );

    getRow3Col1().setBounds( 0, 2 * sectionHeight, sectionWidth, sectionHeight);
    getRow3Col2().setBounds( sectionWidth, 2 * sectionHeight, sectionWidth, sectionHeight);
    getRow3Col3().setBounds( 2 * sectionWidth, 2 * sectionHeight, sectionWidth, sectionHeight );
    getRow3Col4().setBounds( 3 * sectionWidth, 2 * sectionHeight, sectionWidth, sectionHeight );

    // The fourth row starts at 3 * sectionHeight, which is y = 240 for a height of 320, and ends
    // at the pane's bottom edge.
    getRow4Col1().setBounds( 0, 3 * sectionHeight, sectionWidth, sectionHeight);
    getRow4Col2().setBounds( sectionWidth, 3 * sectionHeight, sectionWidth, sectionHeight);
    getRow4Col3().setBounds( 2 * sectionWidth, 3 * sectionHeight, sectionWidth, sectionHeight );
    // Slots that were never assigned keep their default null widget, so an empty cell takes its
    // bounds but draws nothing.
    getRow4Col4().setBounds( 3 * sectionWidth, 3 * sectionHeight, sectionWidth, sectionHeight );
  }

}
