package javax.baja.ui;

import com.tridium.ui.UiEnv;

/**
 * Standard cursors.
 *
 */
public abstract class MouseCursor
{

  /**
   * Cursors come from the current UiEnv, so the toolkit environment must be ready before this
   * class is first loaded.
   */
  static MouseCursor make(int id)
  {
    // The id chooses the platform cursor; ids 0 through 25 are each used once.
    return UiEnv.get().makeCursor(id);
  }
  
  /**
   * Standard pointer.
   */
  public static final MouseCursor normal = make(0);

  /**
   * Crosshair.
   */
  public static final MouseCursor crosshair   = make(1);

  /**
   * Hand pointer.
   */
  public static final MouseCursor hand        = make(2);

  /**
   * Move pointer.
   */
  public static final MouseCursor move        = make(3);

  /**
   * The "I-beam".
   */
  public static final MouseCursor text        = make(4);

  /**
   * Hour glass or "busy".
   */
  public static final MouseCursor wait        = make(5);

  /**
   * Double directional pointer.
   */
  public static final MouseCursor eResize     = make(6);

  /**
   * Double directional pointer.
   */
  public static final MouseCursor wResize     = make(7);

  /**
   * Double directional pointer.
   */
  public static final MouseCursor nResize     = make(8);

  /**
   * Double directional pointer.
   */
  public static final MouseCursor sResize     = make(9);

  /**
   * Double directional pointer.
   */
  public static final MouseCursor neResize    = make(10);

  /**
   * Double directional pointer.
   */
  public static final MouseCursor nwResize    = make(11);

  /**
   * Double directional pointer.
   */
  public static final MouseCursor seResize    = make(12);

  /**
   * Double directional pointer.
   */
  public static final MouseCursor swResize    = make(13);

  /**
   * Grabbing hand.
   */
  public static final MouseCursor grabHand    = make(14);

  /**
   * Open hand.
   */
  public static final MouseCursor openHand    = make(15);
  
  /**
   * NO ENTRY!
   */
  public static final MouseCursor doNotEnter = make (16);
  
  /**
   * Three vertical boxes.
   */
  public static final MouseCursor stack = make(17);
  
  /**
   * Vertical bar with left arrow.
   */
  public static final MouseCursor dropLeft = make(18);
  
  /**
   * Vertical bar with right arrow.
   */
  public static final MouseCursor dropRight = make(19);
  
  /**
   * Vertical bar with up arrow.
   */
  public static final MouseCursor dropTop = make(20);
  
  /**
   * Vertical bar with down arrow.
   */
  public static final MouseCursor dropBottom = make(21);
  
  /**
   * Eye Dropper.
   */
  public static final MouseCursor dropper = make(22);
  
  /**
   * Filled magnifying glass.
   */
  public static final MouseCursor magnify = make (25);
  
  /**
   * Link with a horizontal chain to the left.
   */
  public static final MouseCursor linkLeft = make (23);
  
  /**
   * Link with a horizontal chain to the right.
   */
  public static final MouseCursor linkRight = make (24); 
}
