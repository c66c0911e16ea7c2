/*
 * Turns mouse drags on a magnifying-glass button into zoom commands, which it fires on the zoom
 * topic as BVideoZoomEnum values. Layout stores the inner box and builds the direction and speed
 * regions from it. Painting places the button, and each drag classifies the pointer against those
 * regions into a speed and a direction, then into one zoom action. While the drag lasts, a clock
 * ticket invokes checkMouseStillPressed every keepDownInterval. The ticket hands off to a shared
 * worker thread, which fires the current action again and reschedules itself. Releasing the mouse
 * resets the state and cancels the ticket.
 */
package com.tridium.videoDriver.ui.camera;

import com.tridium.ui.theme.Theme;
import com.tridium.videoDriver.enums.BVideoZoomEnum;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BPen;
import javax.baja.gx.Graphics;
import javax.baja.gx.PolygonGeom;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLayout;
import javax.baja.ui.BWidget;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.util.Queue;
import javax.baja.util.Worker;

/**
 * This class represents a Video Zoom Control Slider.
 *
 */
public class BVideoZoomSlider
        extends BWidget {

  ////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>background</code> property.
   *
   * @see com.tridium.videoDriver.ui.camera.BVideoZoomSlider#getBackground
   * @see com.tridium.videoDriver.ui.camera.BVideoZoomSlider#setBackground
   */
  public static final Property background = newProperty(0, Theme.scrollBar().getControlBackground(), null);

  /**
   * get the background property.
   *
   * @see com.tridium.videoDriver.ui.camera.BVideoZoomSlider#background
   */
  public BBrush getBackground() {
    return (BBrush) get(background);
  }

  /**
   * set the background property.
   *
   * @see com.tridium.videoDriver.ui.camera.BVideoZoomSlider#background
   */
  public void setBackground(BBrush v) {
    set(background, v, null);
  }

  /**
   * Slot for the <code>border</code> property.
   *
   * @see com.tridium.videoDriver.ui.camera.BVideoZoomSlider#getBorder
   * @see com.tridium.videoDriver.ui.camera.BVideoZoomSlider#setBorder
   */
  public static final Property border = newProperty(0, BBorder.inset, null);

  /**
   * get the border property.
   *
   * @see com.tridium.videoDriver.ui.camera.BVideoZoomSlider#border
   */
  public BBorder getBorder() {
    return (BBorder) get(border);
  }

  /**
   * set the border property.
   *
   * @see com.tridium.videoDriver.ui.camera.BVideoZoomSlider#border
   */
  public void setBorder(BBorder v) {
    set(border, v, null);
  }

  /**
   * Slot for the <code>keepDownInterval</code> property.
   *
   * @see com.tridium.videoDriver.ui.camera.BVideoZoomSlider#getKeepDownInterval
   * @see com.tridium.videoDriver.ui.camera.BVideoZoomSlider#setKeepDownInterval
   */
  public static final Property keepDownInterval = newProperty(
          0,
          BRelTime.make(1000L),
          BFacets.make(
                  BFacets.make("showMilliseconds", BBoolean.TRUE),
                  BFacets.make("min", BRelTime.make(100L))));

  /**
   * get the keepDownInterval property.
   *
   * @see com.tridium.videoDriver.ui.camera.BVideoZoomSlider#keepDownInterval
   */
  public BRelTime getKeepDownInterval() {
    // Sets how often the current zoom action is fired again while the button is held. The default
    // is 1000 ms and the facets set a 100 ms minimum.
    return (BRelTime) get(keepDownInterval);
  }

  /**
   * set the keepDownInterval property.
   *
   * @see com.tridium.videoDriver.ui.camera.BVideoZoomSlider#keepDownInterval
   */
  public void setKeepDownInterval(BRelTime v) {
    set(keepDownInterval, v, null);
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>checkMouseStillPressed</code> action.
   */
  public static final Action checkMouseStillPressed = newAction(0, null);

  /**
   * Invoke the <code>checkMouseStillPressed</code> action.
   *
   * @see com.tridium.videoDriver.ui.camera.BVideoZoomSlider#checkMouseStillPressed
   */
  public void checkMouseStillPressed() {
    // Runs through the slot system, which dispatches to doCheckMouseStillPressed. Clock.schedule
    // invokes this same action slot on this widget.
    invoke(checkMouseStillPressed, null, null);
  }

////////////////////////////////////////////////////////////////
// Topics
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>zoom</code> topic.
   * The zoom event fires when a zoom command is commanded.
   *
   */
  public static final Topic zoom = newTopic(0, null);

  /**
   * Fire an event for the <code>zoom</code> topic.
   */
  public void fireZoom(BVideoZoomEnum event) {
    // Called with the last computed action, which is BVideoZoomEnum.none after a release.
    fire(zoom, event, null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BVideoZoomSlider.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("zoomIn.png");

  /**
   * Paint and the zoom logic compare with >= STATE_DRAGGING_BUTTON, so any larger value would also
   * count as dragging.
   */
  public static final int STATE_IDLE = 0;  // The control is idle when no mouse dragging is occurring.
  public static final int STATE_DRAGGING_BUTTON = 1;  // The control is in drag mode when dragging is occurring.

  /**
   * Ordered from stopped to fastest; paintCurrentRegion relies on the range SPEED_SLOW..SPEED_FAST
   * to decide whether to highlight.
   */
  public static final int SPEED_NONE = 0;
  public static final int SPEED_SLOW = 1;
  public static final int SPEED_MEDIUM = 2;
  public static final int SPEED_FAST = 3;

  /**
   * Both values are positive, so the direction > 0 test in paintCurrentRegion excludes only the -1
   * "no direction" value.
   */
  public static final int DIRECTION_ZOOM_IN = 1;
  public static final int DIRECTION_ZOOM_OUT = 2;

  public static final int ORIENTATION_HORIZONTAL = 0;  // The entire zoom control is horizontal.
  public static final int ORIENTATION_VERTICAL = 1;  // The entire zoom control is vertical.

  /**
   * Applied to the smaller box side when idle, and divided by 1.2 while dragging. For a 20x100 box
   * this gives an idle button of 19 and a dragged button of about 15.83.
   */
  public static final double BUTTON_DIAMETER_PERCENT = 0.95;  // The width and/or height of the button.

  /**
   * With a 100 px tall vertical box, the slow region is 65 px tall and centred, from y=17.5 to
   * y=82.5.
   */
  private static final double slowPercent = 0.65;  // The percent the slow zone is from the center of the control.
  private static final int cap = 102;
  private static final int join = 203;
  private static final BPen solidPen = BPen.make(1.0, cap, join, null);

  /**
   * Static, so every slider instance shares this one queue and its single worker. Mouse checks
   * from all sliders therefore run one after another.
   */
  public static Queue movementProcessingQueue = new Queue();
  public static Worker movementProcessingWorker = new Worker(movementProcessingQueue);

  public static final BImage MAGNIFYING_GLASS_IMAGE = BImage.make(BIcon.std("magnifyingGlass.png"));
  public static final BImage MAGNIFYING_GLASS_DISABLED_IMAGE = MAGNIFYING_GLASS_IMAGE.getDisabledImage();

  // Start the shared worker that processes the queued mouse checks.
  static {
    // Runs once when the class loads, before any instance can enqueue work.
    movementProcessingWorker.start("BVideoZoomSlider:worker");
  }

  protected int joystickState;  // Either STATE_IDLE or STATE_DRAGGING_BUTTON.
  protected double mouseX;  // The current x mouse position.
  protected double mouseY;  // The current y mouse position.
  protected double boxX;  // The x position of the box (container).
  protected double boxY;  // The y position of the box (container).
  protected double boxW;  // The width of the box.
  protected double boxH;  // The height of the box.
  protected double buttonX;  // The x position of the button.
  protected double buttonY;  // The y position of the button.
  protected double buttonW;  // The width of the button.
  protected double buttonH;  // The height of the button.
  protected int speed;  // One of SPEED_NONE, SPEED_SLOW, SPEED_MEDIUM, or SPEED_FAST.
  protected int direction;  // One of DIRECTION_ZOOM_IN or DIRECTION_ZOOM_OUT.
  protected int orientation;  // One of ORIENTATION_HORIZONTAL or ORIENTATION_VERTICAL.
  protected BVideoZoomEnum zoomAction;
  protected PolygonGeom zoomInRegion;
  protected PolygonGeom zoomOutRegion;
  protected RectGeom deadRegion;
  protected RectGeom slowRegion;
  protected RectGeom mediumRegion;

  public Clock.Ticket checkMouseStillPressedTicket;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Create the zoom slider.
   */
  public BVideoZoomSlider() {
    initState();
    setLayout(BLayout.makeAbs(1.0, 1.0, 20.0, 100.0));
  }

  private final void initState() {
    mouseX = 0.0;
    mouseY = 0.0;
    // -1 marks speed, direction and orientation as not yet computed. Orientation is set at the
    // first doLayout, and speed and direction at the first drag.
    speed = -1;
    direction = -1;
    orientation = -1;
    zoomAction = null;
    // Stays null until the first drag, so handleMouseReleased fires nothing for a release that no
    // drag preceded.
    checkMouseStillPressedTicket = null;
  }

////////////////////////////////////////////////////////////////
// Threading
////////////////////////////////////////////////////////////////

  public void doCheckMouseStillPressed() {
    // Handler for the checkMouseStillPressed action. It only enqueues, so the zoom firing and
    // rescheduling run on the shared worker thread and not on the thread that invoked the action.
    movementProcessingQueue.enqueue(
            new Runnable() {
              public final void run() {
                asyncCheckMouseStillPressed();
              }
            });
  }

  /**
   * Synchronized on the widget, like mouseDragged and mouseReleased, so it reads a consistent
   * zoomAction and joystickState. It fires the action again each interval and schedules the next
   * check only while still dragging. After a release it fires once more and the chain stops.
   */
  public synchronized void asyncCheckMouseStillPressed() {
    fireZoom(zoomAction);

    if (joystickState >= STATE_DRAGGING_BUTTON) {
      checkMouseStillPressedTicket = Clock.schedule(this, getKeepDownInterval(), checkMouseStillPressed, null);
    }
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public void computePreferredSize() {
    // 20 wide by 100 tall, so the default layout is vertical.
    setPreferredSize(20, 100);
  }

  /**
   * Leaves a 1 px margin on every side: a 22x102 widget gives a box at (1,1) of size 20x100. The
   * regions are rebuilt from these values on every layout.
   */
  public void doLayout(BWidget[] children) {
    boxX = 1.0;
    boxY = 1.0;
    boxW = (getWidth() - 2);
    boxH = (getHeight() - 2);
    computeRegionCoordinates();
  }

  public void setSize(double w, double h) {
    // The longer side decides orientation, and the short side is forced to the glass image size
    // plus 4 px. A 50x200 request therefore becomes imageWidth+4 by 200.
    if (w < h) {
      // Vertical orientation
      w = MAGNIFYING_GLASS_IMAGE.getWidth() + 4;
    } else {
      // Horizontal orientation
      h = MAGNIFYING_GLASS_IMAGE.getHeight() + 4;
    }

    super.setSize(w, h);
  }

////////////////////////////////////////////////////////////////
// Paint
////////////////////////////////////////////////////////////////

  public void paint(Graphics g) {
    g.useAntiAliasing(true);

    try {
      // push/pop keeps the background brush from leaking into the border and button drawing that
      // follow.
      g.push();

      if (isEnabled()) {
        g.setBrush(getBackground());
      } else {
        g.setBrush(BBrush.makeSolid(BColor.lightGray));
      }

      g.fillRect(boxX, boxY, boxW, boxH);
    } finally {
      g.pop();
    }

    getBorder().paint(g, boxX, boxY, boxW, boxH);

    // Recomputed at every paint. computeSpeed and computeDirection read the button position left
    // by the most recent paint.
    computeButtonCoordinates();

    if (joystickState >= STATE_DRAGGING_BUTTON) {
      // While dragging, the half being zoomed toward is tinted with the speed colour. For any
      // speed above none, the whole box is also outlined in that colour.
      paintCurrentRegion(g);

      if (speed >= SPEED_SLOW) {
        g.setPen(solidPen);
        g.setBrush(computeSpeedBrush());
        g.strokeRect(boxX, boxY, boxW, boxH);
      }
    }

    paintButton(g);
    g.useAntiAliasing(false);
  }

  protected void computeButtonCoordinates() {
    // About 0.7917, so the button shrinks while it is dragged.
    double buttonToJoystickRatio = BUTTON_DIAMETER_PERCENT / 1.2;

    if (joystickState >= STATE_DRAGGING_BUTTON) {
      buttonW = boxW * buttonToJoystickRatio;
      buttonH = boxH * buttonToJoystickRatio;

      double smallerSide = buttonW > buttonH ? buttonH : buttonW;
      buttonW = smallerSide;
      buttonH = smallerSide;

      // Centres the button on the pointer, then clamps it into the box. The right and bottom
      // limits use boxW and boxH rather than boxX+boxW and boxY+boxH.
      buttonX = mouseX - (buttonW / 2);
      buttonY = mouseY - (buttonH / 2);

      joystickState = STATE_DRAGGING_BUTTON;

      if (buttonX < boxX) {
        buttonX = boxX;
      }

      if (buttonX > boxW - buttonW) {
        buttonX = (boxW - buttonW);
      }

      if (buttonY < boxY) {
        buttonY = boxY;
      }

      if (buttonY > boxH - buttonH) {
        buttonY = (boxH - buttonH);
      }
    } else {
      buttonW = boxW * BUTTON_DIAMETER_PERCENT;
      buttonH = boxH * BUTTON_DIAMETER_PERCENT;

      double smallerSide = buttonW > buttonH ? buttonH : buttonW;
      buttonW = smallerSide;
      buttonH = smallerSide;

      // Idle button centred in the box: for a 20x100 box at (1,1) the side is 19 and the top-left
      // is (1.5, 41.5).
      buttonX = boxX + ((boxW / 2) - (buttonW / 2));
      buttonY = boxY + ((boxH / 2) - (buttonH / 2));
    }
  }

  protected void paintCurrentRegion(Graphics g) {
    // SPEED_NONE and the initial -1 fall outside this range, so nothing is highlighted in the dead
    // zone.
    if ((speed >= SPEED_SLOW) && (speed <= SPEED_FAST)) {
      g.setBrush(computeSpeedBrush());

      if (direction > 0) {
        fillCurrentRegion(g);
      }
    }
  }

  protected BBrush computeSpeedBrush() {
    BBrush brush = null;

    // The three colours differ only in the top byte of the int, which the true flag makes the
    // alpha. Faster speeds therefore draw more opaquely.
    if (speed == SPEED_SLOW) {
      brush = BBrush.makeSolid(BColor.make(0x333399FF, true));
    } else if (speed == SPEED_MEDIUM) {
      brush = BBrush.makeSolid(BColor.make(0x883399FF, true));
    } else { // speed == SPEED_FAST
      brush = BBrush.makeSolid(BColor.make(0xEE3399FF, true));
    }

    return brush;
  }

  protected void fillCurrentRegion(Graphics g) {
    // A direction of -1 matches neither case, so no region is filled.
    switch (direction) {
      case DIRECTION_ZOOM_IN:
        g.fill(zoomInRegion);

        break;
      case DIRECTION_ZOOM_OUT:
        g.fill(zoomOutRegion);

        break;
    }
  }

  protected void computeRegionCoordinates() {
    // Orientation must be computed first, because every region below branches on it.
    computeOrientation();
    computeZoomOutRegion();
    computeZoomInRegion();
    computeDeadRegion();
    computeSlowRegion();
    computeMediumRegion();
  }

  protected void computeZoomInRegion() {
    // Vertical: zoom-in is the top half, from boxY down to boxH/2 (y 1..50 for a 20x100 box).
    // Horizontal: zoom-in is the right half.
    if (orientation == ORIENTATION_VERTICAL) {
      double[] xPoints = new double[]{boxX, boxW, boxW, boxX};
      double[] yPoints = new double[]{boxY, boxY, boxH / 2, boxH / 2};

      zoomInRegion = new PolygonGeom(xPoints, yPoints, xPoints.length);
    } else { // ORIENTATION_HORIZONTAL
      double[] xPoints = new double[]{boxW / 2, boxW, boxW, boxW / 2};
      double[] yPoints = new double[]{boxY, boxY, boxH, boxH};

      zoomInRegion = new PolygonGeom(xPoints, yPoints, xPoints.length);
    }
  }

  protected void computeZoomOutRegion() {
    // The mirror of the zoom-in region: the bottom half when vertical, the left half when
    // horizontal. The two halves meet at boxH/2 or boxW/2.
    if (orientation == ORIENTATION_VERTICAL) {
      double[] xPoints = new double[]{boxX, boxW, boxW, boxX};
      double[] yPoints = new double[]{boxH, boxH, boxH / 2, boxH / 2};

      zoomOutRegion = new PolygonGeom(xPoints, yPoints, xPoints.length);
    } else { // ORIENTATION_HORIZONTAL
      double[] xPoints = new double[]{boxX, boxW / 2, boxW / 2, boxX};
      double[] yPoints = new double[]{boxY, boxY, boxH, boxH};

      zoomOutRegion = new PolygonGeom(xPoints, yPoints, xPoints.length);
    }
  }

  protected void computeOrientation() {
    // A square box is treated as vertical.
    if (boxW > boxH) {
      orientation = ORIENTATION_HORIZONTAL;
    } else {
      orientation = ORIENTATION_VERTICAL;
    }
  }

  protected void computeDeadRegion() {
    double dx = 0.0;
    double dy = 0.0;

    double deadW;
    double deadH;

    // A centred square whose side is the short dimension. For a 20x100 vertical box: dx = 10 - 10
    // = 0, dy = 50 - 10 = 40, giving the square (0,40,20,20).
    if (orientation == ORIENTATION_VERTICAL) {
      deadW = boxW;
      deadH = boxW;
    } else {
      deadW = boxH;
      deadH = boxH;
    }

    dx = (boxW / 2) - (deadW / 2);
    dy = (boxH / 2) - (deadH / 2);

    deadRegion = new RectGeom(dx, dy, deadW, deadH);
  }

  protected void computeSlowRegion() {
    double slowW = 0.0;
    double slowH = 0.0;

    if (orientation == ORIENTATION_VERTICAL) {
      slowW = boxW;
      slowH = boxH * slowPercent;
    } else { // ORIENTATION_HORIZONTAL
      slowW = boxW * slowPercent;
      slowH = boxH;
    }

    // Centring for a 20x100 vertical box: dx = 10 - 10 = 0 and dy = 50 - 32.5 = 17.5.
    double dx = (boxW / 2) - (slowW / 2);
    double dy = (boxH / 2) - (slowH / 2);

    slowRegion = new RectGeom(dx, dy, slowW, slowH);
  }

  protected void computeMediumRegion() {
    // Covers the whole box. A point that misses dead, slow and this region, for example a drag
    // beyond the box, counts as fast.
    mediumRegion = new RectGeom(boxX, boxY, boxW, boxH);
  }

  protected void paintButton(Graphics g) {
    try {
      g.push();

      if (isEnabled()) {
        // When enabled, the image is centred in the button. When disabled, it is drawn at the
        // button's top-left corner.
        g.drawImage(MAGNIFYING_GLASS_IMAGE,
                buttonX + ((buttonW / 2) - (MAGNIFYING_GLASS_IMAGE.getWidth() / 2)),
                buttonY + ((buttonH / 2) - (MAGNIFYING_GLASS_IMAGE.getHeight() / 2)));
      } else {
        g.drawImage(MAGNIFYING_GLASS_DISABLED_IMAGE, buttonX, buttonY);
      }
    } finally {
      g.pop();
    }
  }

////////////////////////////////////////////////////////////////
// Input
////////////////////////////////////////////////////////////////

  public synchronized void mouseReleased(BMouseEvent event) {
    mouseX = event.getX();
    mouseY = event.getY();

    // State is reset before repaint so that the button is drawn centred and idle again.
    handleMouseReleased();

    repaint();
  }

  protected void handleMouseReleased() {
    // Returns to idle and clears speed and direction. direction = -1 means no half is highlighted.
    joystickState = STATE_IDLE;
    speed = SPEED_NONE;
    direction = -1;
    zoomAction = BVideoZoomEnum.none;

    setMouseCursor(MouseCursor.normal);

    // Cancels the pending repeat and fires none so the camera stops zooming. A ticket remains set
    // after its first scheduling, so each later release also fires none.
    if (checkMouseStillPressedTicket != null) {
      checkMouseStillPressedTicket.cancel();
      fireZoom(zoomAction);
    }
  }

  public synchronized void mouseDragged(BMouseEvent event) {
    mouseX = event.getX();
    mouseY = event.getY();

    // previous state
    int oldJoystickState = joystickState;
    // The old state is saved so the zoom event fires only on a change: when a drag starts or when
    // the action changes. Moves within the same zone fire nothing extra.
    BVideoZoomEnum oldZoomAction = this.zoomAction;

    // new state
    this.joystickState = STATE_DRAGGING_BUTTON;
    // Order matters: computeZoomAction reads the new speed and direction, and joystickState must
    // already be dragging or it returns none.
    this.speed = computeSpeed();
    this.direction = computeDirection();
    this.zoomAction = computeZoomAction();

    setMouseCursor(MouseCursor.grabHand);

    if ((oldJoystickState < STATE_DRAGGING_BUTTON) || (oldZoomAction != zoomAction)) {
      // Cancels the pending repeat so the new action is fired now and the interval restarts.
      if (checkMouseStillPressedTicket != null) {
        checkMouseStillPressedTicket.cancel();
      }

      fireZoom(zoomAction);
    }

    // Keeps exactly one repeat pending during a drag. Repeats after the first are rescheduled by
    // asyncCheckMouseStillPressed.
    if ((checkMouseStillPressedTicket == null) || (checkMouseStillPressedTicket.isExpired())) {
      checkMouseStillPressedTicket = Clock.schedule(this, getKeepDownInterval(), checkMouseStillPressed, null);
    }

    repaint();
  }

  protected BVideoZoomEnum computeZoomAction() {
    // Combines speed and direction. In the vertical 20x100 example, pointer y=10 with the button
    // in the top half gives medium speed and zoom in, which returns zoomInMedium.
    if (this.joystickState >= STATE_DRAGGING_BUTTON) {
      switch (this.speed) {
        case SPEED_NONE:
          return BVideoZoomEnum.none;
        case SPEED_SLOW:
          return computeZoomActionSlow();
        case SPEED_MEDIUM:
          return computeZoomActionMedium();
        case SPEED_FAST:
          return computeZoomActionFast();
        default:
          throw new IllegalStateException("Unrecognized speed index (" + speed + ").");
      }
    } else {
      return BVideoZoomEnum.none;
    }
  }

  protected BVideoZoomEnum computeZoomActionSlow() {
    computeDirection();

    // Uses the direction field that mouseDragged set just before this call.
    switch (direction) {
      case DIRECTION_ZOOM_IN:
        return BVideoZoomEnum.zoomInSlow;
      case DIRECTION_ZOOM_OUT:
        return BVideoZoomEnum.zoomOutSlow;
      default:
        throw new IllegalStateException("Unrecognized direction index (" + direction + ") for speed index SPEED_SLOW (" + speed + ").");
    }
  }

  protected BVideoZoomEnum computeZoomActionMedium() {
    // Throws when direction is -1, meaning the button centre lies in neither half.
    switch (direction) {
      case DIRECTION_ZOOM_IN:
        return BVideoZoomEnum.zoomInMedium;
      case DIRECTION_ZOOM_OUT:
        return BVideoZoomEnum.zoomOutMedium;
      default:
        throw new IllegalStateException("Unrecognized direction index (" + direction + ") for speed index SPEED_SLOW (" + speed + ").");
    }
  }

  protected BVideoZoomEnum computeZoomActionFast() {
    switch (direction) {
      case DIRECTION_ZOOM_IN:
        return BVideoZoomEnum.zoomInFast;
      case DIRECTION_ZOOM_OUT:
        return BVideoZoomEnum.zoomOutFast;
      default:
        throw new IllegalStateException("Unrecognized direction index (" + direction + ") for speed index SPEED_SLOW (" + speed + ").");
    }
  }

  protected int computeSpeed() {
    // Uses the button position from the last paint. Only the coordinate along the slider comes
    // from the mouse, and the other is pinned to the button centre.
    double buttonCenterX = this.buttonX + (this.buttonW / 2);
    double buttonCenterY = this.buttonY + (this.buttonH / 2);
    double speedCheckX;
    double speedCheckY;

    if (this.orientation == ORIENTATION_VERTICAL) {
      speedCheckX = buttonCenterX;
      speedCheckY = this.mouseY;
    } else {
      speedCheckX = this.mouseX;
      speedCheckY = buttonCenterY;
    }

    // Checked from the innermost region outward, so the first match wins. With a 20x100 vertical
    // box, y=50 gives none, y=30 slow, y=10 medium, and y=-5 fast.
    if (deadRegion.contains(speedCheckX, speedCheckY)) {
      return SPEED_NONE;

    } else if (slowRegion.contains(speedCheckX, speedCheckY)) {
      return SPEED_SLOW;

    } else if (mediumRegion.contains(speedCheckX, speedCheckY)) {
      return SPEED_MEDIUM;

    } else {
      return SPEED_FAST;
    }
  }

  protected int computeDirection() {
    double buttonCenterX = this.buttonX + (this.buttonW / 2);
    double buttonCenterY = this.buttonY + (this.buttonH / 2);

    // Tests the button centre, not the pointer. A centre outside both halves yields -1.
    if (zoomInRegion.contains(buttonCenterX, buttonCenterY)) {
      return DIRECTION_ZOOM_IN;
    } else if (this.zoomOutRegion.contains(buttonCenterX, buttonCenterY)) {
      return DIRECTION_ZOOM_OUT;
    } else {
      return -1;
    }
  }

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  public BIcon getIcon() {
    return icon;
  }

}
