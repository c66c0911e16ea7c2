package com.tridium.videoDriver.ui.multistream;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.event.BMouseEvent;

/**
 * A label that stands for one camera by its ord, highlights on hover and forwards drags to its
 * chooser list. A read-only instance ignores hover highlight, status text and drags.
 */
public class BVideoMultistreamDragAndDropCamera extends BLabel
{
  //region Property "cameraOrd"

  /**
   * Slot for the <code>cameraOrd</code> property.
   * @see #getCameraOrd
   * @see #setCameraOrd
   */
  public static final Property cameraOrd = newProperty( 0, BOrd.NULL, null );

  /**
   * Get the <code>cameraOrd</code> property.
   * @see #cameraOrd
   */
  public BOrd getCameraOrd() { return (BOrd)get( cameraOrd ); }

  /**
   * Set the <code>cameraOrd</code> property.
   * @see #cameraOrd
   */
  public void setCameraOrd( BOrd v ) { set( cameraOrd, v, null ); }

  //endregion Property "cameraOrd"

  //region Property "background"

  /**
   * Slot for the <code>background</code> property.
   * This property's value will be used by the paint
   * method to get the brush object used to paint the
   * background.
   * @see #getBackground
   * @see #setBackground
   */
  public static final Property background = newProperty( 0, BBrush.makeSolid( BColor.make( 0, 0, 0, 0 ) ), null );

  /**
   * Get the <code>background</code> property.
   * @see #background
   */
  public BBrush getBackground() { return (BBrush)get( background ); }

  /**
   * Set the <code>background</code> property.
   * @see #background
   */
  public void setBackground( BBrush v ) { set( background, v, null ); }

  //endregion Property "background"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Type for this class.
   */
  public static final Type TYPE = Sys.loadType( BVideoMultistreamDragAndDropCamera.class );

  //endregion Type

  /**
   * A half transparent light blue brush, shared
   * so that a new BBrush is not created every time
   * the highlighted background is drawn.
   */
  public static BBrush HALF_TRANSPARENT_LIGHT_BLUE = BBrush.makeSolid( BColor.make( BColor.lightBlue.getRed(),
                                                                                    BColor.lightBlue.getGreen(),
                                                                                    BColor.lightBlue.getBlue(),
                                                                                    128 ) );

  /**
   * The chooser list this object belongs to.  This
   * reference is used to hand mouseDragStarted events
   * to the list, which starts the drag.
   */
  protected BVideoMultistreamCameraChooserList cameraChooserList;

  /**
   * mouseOver is true when the mouse cursor is over this
   * BVideoMultistreamDragAndDropCamera.
   */
  private boolean mouseOver;

  /**
   * isReadOnly is true if this object
   * does not allow user input (mouse hover highlight,
   * drags, etc.).
   */
  private boolean isReadOnly;

  public BVideoMultistreamDragAndDropCamera()
  {
    // The no-argument form leaves isReadOnly false, so the item accepts input by default.
    initFields();
  }

  /**
   * @param isReadOnly true if this object should be
   * a read only object, that is an object that is not allowed
   * to process user input (mouse hover highlight, drags, etc.).
   */
  public BVideoMultistreamDragAndDropCamera( boolean isReadOnly )
  {
    initFields();
    this.isReadOnly = isReadOnly;
  }

  /**
   * Initialize objects
   */
  private final void initFields()
  {
    mouseOver = false;
  }

  /**
   * Store a reference to the chooser list this object
   * belongs to.  This reference is used to hand
   * mouseDragStarted events to the list.
   *
   * @param cameraChooserList the list that starts drags
   * of this object.
   */
  public void setVideoCameraChooserList( BVideoMultistreamCameraChooserList cameraChooserList )
  {
    this.cameraChooserList = cameraChooserList;
  }

  /**
   * Paint the button.  First paint the background
   * of the button.  If the mouse is over the button
   * and it is not read only, use a half transparent
   * light blue brush.  Otherwise, use the brush of
   * the background property.
   * Then call super.paint.
   */
  public void paint( Graphics g )
  {
    // Hover highlight is suppressed when read only, even though mouseOver is still tracked.
    if( isMouseOver() && !isReadOnly )
    {
      g.setBrush( HALF_TRANSPARENT_LIGHT_BLUE );
      g.fillRect( 0, 0, getWidth(), getHeight() );
    }
    else
    {
      g.setBrush( getBackground() );
      // The default background is fully transparent, so without a set brush only the label itself
      // shows.
      g.fillRect( 0, 0, getWidth(), getHeight() );
    }
    // The label is painted last so its text and image sit on top of the filled background.
    super.paint( g );
  }

  /**
   * True if the mouse cursor is over the button.
   *
   * @return boolean true iff mouse if over button
   */
  public boolean isMouseOver()
  {
    return mouseOver;
  }

  /**
   * Return true.  This is a Widget that
   * is enabled to handle mouse inputs.
   *
   * @return true
   */
  public boolean receiveInputEvents()
  {
    return true;
  }

  /**
   * Invoked when the cursor is moved over the button.
   * Unless read only, shows the text in the status bar
   * and sets the mouse cursor image to the openHand,
   * letting the user know that this button is drag-able.
   */
  public void mouseEntered( BMouseEvent evt )
  {
    BWidgetShell shell = getShell();
    if( shell != null && !isReadOnly )
    {
      shell.showStatus( getText() );
      setMouseCursor( MouseCursor.openHand );
    }
    mouseOver = true;
    repaint();
  }

  /**
   * Invoked when the cursor is moved off of the button.
   * Resets the mouse cursor to normal.
   */
  public void mouseExited( BMouseEvent evt )
  {
    BWidgetShell shell = getShell();
    if( shell != null )
    {
      // Status is cleared whenever a shell exists, read only or not, so nothing from a hover is
      // left behind.
      shell.showStatus( null );
    }
    mouseOver = false;
    setMouseCursor( MouseCursor.normal );
    repaint();
  }

  /**
   * The drag is handed to the camera chooser list,
   * which starts it.
   */
  public void mouseDragStarted( BMouseEvent event )
  {
    if( !isReadOnly )
    {
      // cameraChooserList must have been set through setVideoCameraChooserList before a drag on an
      // editable item, since it is dereferenced here without a check.
      cameraChooserList.mouseDragStarted( event, this );
    }
  }

}
