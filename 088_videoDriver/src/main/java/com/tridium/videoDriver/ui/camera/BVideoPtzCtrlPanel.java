/*
 * Builds a square pad of pan/tilt arrow buttons plus zoom in and zoom out buttons, and lays them
 * out on a 7x7 grid. The constructor calls makePanTiltZoomButtons, which creates each button with
 * this pane as parent and the enum it carries, then stores it in a field. doLayout reads those
 * same fields to position every button. Directions sit in three rings by speed, slow nearest the
 * centre and fast at the edge, and the centre cell holds zoom in above zoom out. fireMove and
 * fireZoom fire the move and zoom topics with the direction enums that BVideoPtzBinding acts on.
 */
package com.tridium.videoDriver.ui.camera;

import com.tridium.videoDriver.enums.BVideoPanTiltEnum;
import com.tridium.videoDriver.enums.BVideoZoomEnum;
import com.tridium.videoDriver.ui.holdDownButton.BHoldDownButton;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BPane;

public class BVideoPtzCtrlPanel extends BPane
{
////////////////////////////////////////////////////////////////
// Topics
////////////////////////////////////////////////////////////////
  
  /**
   * Move topic, fired with a pan/tilt direction as event data.
   */
  public static final Topic move = newTopic(0, null);

  /**
   * Zoom topic, fired with a zoom direction as event data.
   */
  public static final Topic zoom = newTopic(0, null);
  
  /** 
   * fire the move topic.
   */
  public void fireMove(BVideoPanTiltEnum e)
  {
    // Fired with a null context; the enum is the event value.
    fire(move, e, null);
  }

  /** 
   * fire the zoom topic.
   */
  public void fireZoom(BVideoZoomEnum e)
  {
    fire(zoom, e, null);
  }
  
  public Type getType() { return TYPE; }

  /**
   * Converts a full-cell diamond button's centre, in cell units, to its top-left corner. For
   * example 2.5 becomes 2.0, so with 80-pixel cells slow7 starts at 160.
   */
  public double diamondPad(double position)
  {
    return position - 0.5;
  }
  
  /**
   * Shifts a square button by an eighth of a cell, half of the quarter that
   * SQUARE_BUTTON_PERCENT_SMALLER removes, so it sits centred. An 80-pixel cell gives a 60-pixel
   * button starting 10 in.
   */
  public double sqOffset(double x, double width)
  {
    return x + 0.125 * width;
  }
  
  /**
   * Centres the 87.5% zoom buttons the same way. An 80-pixel cell gives a 70-pixel button starting
   * 5 in, leaving 5 on each side.
   */
  public double zmOffset(double x, double width)
  {
    return x + 0.0625 * width;
  }
  
  @Override
  public void doLayout(BWidget[] children)
  {
    computePreferredSize();
    
    double w = this.getWidth();
    double h = this.getHeight();
    
    // Both sides take the smaller dimension so the grid stays square. The grid is anchored
    // top-left, so a 700x560 pane lays out in 560x560 and leaves the right 140 pixels empty.
    if( w > h )
    {
      w = h;
    }
    
    if( h > w )
    {
      h = w;
    }
    
    // Seven cells per side give three speed rings on each side of the centre cell. A 560-pixel
    // side gives 80-pixel cells.
    double cellWidth = w / 7.0;
    double cellHeight = h / 7;
    
    // width & height for the square buttons
    double sqWidth =  cellWidth * (1.0 - SQUARE_BUTTON_PERCENT_SMALLER);
    double sqHeight = cellHeight * (1.0 - SQUARE_BUTTON_PERCENT_SMALLER);
    
    // width & height for the zoom buttons
    double zoomWidth =  cellWidth * 0.875;
    double zoomHeight = cellHeight * 0.875;
    
    // diagonal up-left diamond buttons
    slow7.setBounds( diamondPad(2.5) * cellWidth, diamondPad(2.5) * cellHeight, cellWidth, cellHeight);
    // Diagonal rings step 0.7 cells on each axis (2.5, 1.8, 1.1), about 0.99 cells along the
    // diagonal, matching the one-cell step of the straight rows.
    medium7.setBounds(diamondPad(1.8) * cellWidth, diamondPad(1.8) * cellHeight, cellWidth, cellHeight);
    fast7.setBounds(diamondPad(1.1) * cellWidth, diamondPad(1.1) * cellHeight, cellWidth, cellHeight);

    // top to bottom square buttons
    fast8.setBounds(sqOffset(3 * cellWidth, cellWidth), sqOffset(0f * cellHeight, cellHeight), sqWidth, sqHeight);
    // The vertical column is cell 3, the centre; rows 0 to 2 run from fast at the top to slow next
    // to the centre.
    medium8.setBounds(sqOffset(3 * cellWidth, cellWidth), sqOffset(1 * cellHeight, cellHeight), sqWidth, sqHeight);
    slow8.setBounds(sqOffset(3 * cellWidth, cellWidth), sqOffset(2 * cellHeight, cellHeight), sqWidth, sqHeight);

    // diagonal up-right diamond buttons
    slow9.setBounds(diamondPad(4.5) * cellWidth, diamondPad(2.5) * cellHeight, cellWidth, cellHeight);
    medium9.setBounds(diamondPad(5.2) * cellWidth, diamondPad(1.8) * cellHeight, cellWidth, cellHeight);
    fast9.setBounds(diamondPad(5.9) * cellWidth, diamondPad(1.1) * cellHeight, cellWidth, cellHeight);

    // side by side square buttons
    fast4.setBounds(sqOffset(0f * cellWidth, cellWidth), sqOffset(3 * cellHeight, cellHeight), sqWidth, sqHeight);
    medium4.setBounds(sqOffset(1 * cellWidth, cellWidth), sqOffset(3 * cellHeight, cellHeight), sqWidth, sqHeight);
    slow4.setBounds(sqOffset(2 * cellWidth, cellWidth), sqOffset(3 * cellHeight, cellHeight), sqWidth, sqHeight);

    // up and down zoom buttons
    zoomInButton.setBounds(zmOffset(3 * cellWidth, cellWidth), zmOffset(3 * cellHeight, cellHeight), zoomWidth, zoomHeight/2);
    // Each zoom button takes half the zoom height. With 80-pixel cells, zoom in spans 245 to 280
    // and zoom out spans 285 to 320, inside the centre cell.
    zoomOutButton.setBounds(zmOffset(3 * cellWidth, cellWidth), zmOffset(3.5 * cellHeight, cellHeight), zoomWidth, zoomHeight/2);

    // side by side square buttons
    slow6.setBounds(sqOffset(4 * cellWidth, cellWidth), sqOffset(3 * cellHeight, cellHeight), sqWidth, sqHeight);
    medium6.setBounds(sqOffset(5 * cellWidth, cellWidth), sqOffset(3 * cellHeight, cellHeight), sqWidth, sqHeight);
    // Mirrors the left row: slow6 is in column 4 beside the centre and fast6 in column 6 at the
    // right edge.
    fast6.setBounds(sqOffset(6f * cellWidth, cellWidth), sqOffset(3 * cellHeight, cellHeight), sqWidth, sqHeight);
    
    // diagonal down-left diamond buttons
    slow1.setBounds(diamondPad(2.5) * cellWidth, diamondPad(4.5) * cellHeight, cellWidth, cellHeight);
    // The lower diagonals mirror the upper ones, since 4.5, 5.2 and 5.9 are 7 minus 2.5, 1.8 and
    // 1.1.
    medium1.setBounds(diamondPad(1.8) * cellWidth, diamondPad(5.2) * cellHeight, cellWidth, cellHeight);
    fast1.setBounds(diamondPad(1.1) * cellWidth, diamondPad(5.9) * cellHeight, cellWidth, cellHeight);

    // top to bottom square buttons
    slow2.setBounds(sqOffset(3 * cellWidth, cellWidth), sqOffset(4 * cellHeight, cellHeight), sqWidth, sqHeight);
    medium2.setBounds(sqOffset(3 * cellWidth, cellWidth), sqOffset(5 * cellHeight, cellHeight), sqWidth, sqHeight);
    fast2.setBounds(sqOffset(3 * cellWidth, cellWidth), sqOffset(6f * cellHeight, cellHeight), sqWidth, sqHeight);

    // diagonal down-right diamond buttons
    slow3.setBounds(diamondPad(4.5) * cellWidth, diamondPad(4.5) * cellHeight, cellWidth, cellHeight);
    medium3.setBounds(diamondPad(5.2) * cellWidth, diamondPad(5.2) * cellHeight, cellWidth, cellHeight);
    // fast3 spans 5.4 to 6.4 cells, leaving the same 0.6-cell margin to the edge that fast7 leaves
    // at the top-left.
    fast3.setBounds(diamondPad(5.9) * cellWidth, diamondPad(5.9) * cellHeight, cellWidth, cellHeight);
  }
  
  /**
   * Each arrow button gets this pane, its direction, none as second value, a speed level (1 slow,
   * 2 medium, 3 fast) and its numeric-keypad digit (7 up-left, 8 up, 9 up-right, 4 left, 6 right,
   * 1 down-left, 2 down, 3 down-right). doLayout ignores its children argument and positions
   * buttons through these fields.
   */
  public void makePanTiltZoomButtons()
  {
    // tilt up buttons, with and without pan
    fast7 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.panLeftTiltUpFast, BVideoPanTiltEnum.none, 3, 7);
    this.add("fast7", fast7, 4);
    fast8 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.tiltUpFast, BVideoPanTiltEnum.none, 3, 8);
    this.add("fast8", fast8, 4);
    fast9 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.panRightTiltUpFast, BVideoPanTiltEnum.none, 3, 9);
    this.add("fast9", fast9, 4);
    
    medium7 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.panLeftTiltUpMedium, BVideoPanTiltEnum.none, 2, 7);
    this.add("medium7", medium7, 4);
    medium8 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.tiltUpMedium, BVideoPanTiltEnum.none, 2, 8);
    this.add("medium8", medium8, 4);
    medium9 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.panRightTiltUpMedium, BVideoPanTiltEnum.none, 2, 9);
    this.add("medium9", medium9, 4);
    
    slow7 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.panLeftTiltUpSlow, BVideoPanTiltEnum.none, 1, 7);
    this.add("slow7", slow7, 4);
    slow8 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.tiltUpSlow, BVideoPanTiltEnum.none, 1, 8);
    this.add("slow8", slow8, 4);
    slow9 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.panRightTiltUpSlow, BVideoPanTiltEnum.none, 1, 9);
    this.add("slow9", slow9, 4);

    // pan left buttons
    fast4 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.panLeftFast, BVideoPanTiltEnum.none, 3, 4);
    this.add("fast4", fast4, 4);
    medium4 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.panLeftMedium, BVideoPanTiltEnum.none, 2, 4);
    this.add("medium4", medium4, 4);
    slow4 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.panLeftSlow, BVideoPanTiltEnum.none, 1, 4);
    this.add("slow4", slow4, 4);

    // The zoom buttons are given the zoom topic directly, with medium-speed values and none as
    // second value.
    zoomInButton = new BHoldDownButton(this, zoom, BVideoZoomEnum.zoomInMedium, BVideoZoomEnum.none, "+");
    this.add("zoomInButton", zoomInButton, 4);

    zoomOutButton = new BHoldDownButton(this, zoom, BVideoZoomEnum.zoomOutMedium, BVideoZoomEnum.none, "-");
    this.add("zoomOutButton", zoomOutButton, 4);
    
    slow6 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.panRightSlow, BVideoPanTiltEnum.none, 1, 6);
    this.add("slow6", slow6, 4);
    medium6 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.panRightMedium, BVideoPanTiltEnum.none, 2, 6);
    this.add("medium6", medium6, 4);
    fast6 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.panRightFast, BVideoPanTiltEnum.none, 3, 6);
    this.add("fast6", fast6, 4);

    // tilt down buttons, with and without pan
    slow1 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.panLeftTiltDownSlow, BVideoPanTiltEnum.none, 1, 1);
    this.add("slow1", slow1, 4);
    slow2 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.tiltDownSlow, BVideoPanTiltEnum.none, 1, 2);
    this.add("slow2", slow2, 4);
    slow3 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.panRightTiltDownSlow, BVideoPanTiltEnum.none, 1, 3);
    this.add("slow3", slow3, 4);
    
    medium1 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.panLeftTiltDownMedium, BVideoPanTiltEnum.none, 2, 1);
    this.add("medium1", medium1, 4);
    medium2 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.tiltDownMedium, BVideoPanTiltEnum.none, 2, 2);
    this.add("medium2", medium2, 4);
    medium3 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.panRightTiltDownMedium, BVideoPanTiltEnum.none, 2, 3);
    this.add("medium3", medium3, 4);
    
    fast1 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.panLeftTiltDownFast, BVideoPanTiltEnum.none, 3, 1);
    this.add("fast1", fast1, 4);
    fast2 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.tiltDownFast, BVideoPanTiltEnum.none, 3, 2);
    this.add("fast2", fast2, 4);
    fast3 = new BVideoPanTiltArrowButton(this, BVideoPanTiltEnum.panRightTiltDownFast, BVideoPanTiltEnum.none, 3, 3);
    this.add("fast3", fast3, 4);
  }

  public BVideoPtzCtrlPanel()
  {
    // Creating the buttons here sets every field before the first doLayout, which dereferences
    // them all.
    makePanTiltZoomButtons();
  }
  
  public BIcon getIcon() 
  { 
      return icon; 
  }
  
  /**
   * Each field name joins a speed with the keypad digit of its direction; all are assigned in
   * makePanTiltZoomButtons.
   */
  BVideoPanTiltArrowButton fast7;
  BVideoPanTiltArrowButton medium7;
  BVideoPanTiltArrowButton slow7;

  BVideoPanTiltArrowButton fast8;
  BVideoPanTiltArrowButton medium8;
  BVideoPanTiltArrowButton slow8;

  BVideoPanTiltArrowButton fast9;
  BVideoPanTiltArrowButton medium9;
  BVideoPanTiltArrowButton slow9;
  
  BVideoPanTiltArrowButton fast4;
  BVideoPanTiltArrowButton medium4;
  BVideoPanTiltArrowButton slow4;
  
  BVideoPanTiltArrowButton fast6;
  BVideoPanTiltArrowButton medium6;
  BVideoPanTiltArrowButton slow6;

  BVideoPanTiltArrowButton fast1;
  BVideoPanTiltArrowButton medium1;
  BVideoPanTiltArrowButton slow1;

  BVideoPanTiltArrowButton fast2;
  BVideoPanTiltArrowButton medium2;
  BVideoPanTiltArrowButton slow2;
  
  BVideoPanTiltArrowButton fast3;
  BVideoPanTiltArrowButton medium3;
  BVideoPanTiltArrowButton slow3;

  BHoldDownButton zoomInButton;
  BHoldDownButton zoomOutButton;

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BVideoPtzCtrlPanel.class);
  private static final BIcon icon = BIcon.make("module://videoDriver/icons/ptz.png");
  
  /**
   * Fraction removed from each square button's width and height. The 0.125 in sqOffset is half of
   * it, so the two must change together to keep buttons centred.
   */
  public static final double SQUARE_BUTTON_PERCENT_SMALLER = 0.25;

}
