/*
 * Draws a square joystick that the user drags with the mouse to steer a pan-tilt camera, and turns
 * each drag position into a BVideoPanTiltEnum value published on the move topic. Layout splits the
 * inset box into eight direction polygons and three nested speed rectangles. A drag recomputes the
 * ball position, then speed, direction and action from those shapes, and paint highlights the
 * matching region. While the pointer stays pressed, a Clock ticket invokes checkMouseStillPressed,
 * which queues work on a static worker shared by all instances; that work re-fires the current
 * action and reschedules itself. Release resets the state to idle and fires none.
 */
package com.tridium.videoDriver.ui.camera;

import com.tridium.ui.theme.palladium.PalladiumWidgetTheme;
import com.tridium.videoDriver.enums.BVideoPanTiltEnum;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BPen;
import javax.baja.gx.EllipseGeom;
import javax.baja.gx.Graphics;
import javax.baja.gx.PolygonGeom;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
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
 * BVideoPanTiltJoystick implements a virtual joystick controller for managing
 * Pan-Tilt-Zoom (PTZ) cameras.
 */
@SuppressWarnings("serial")
public class BVideoPanTiltJoystick 
    extends BWidget 
{
    /////////////////////////////////////Constants//////////////////////////////////////
    public static final PalladiumWidgetTheme PWT = new PalladiumWidgetTheme();
    public static final BBrush DEFAULT_BALL_BRUSH_IDLE = BBrush.NULL;
    public static final BBrush DEFAULT_BALL_BRUSH_DRAGGING = BBrush.NULL;
    
    //-------------------------------Property Constants-------------------------------//
    /**
     * The <code>background</code> property controls the brush used to fill the
     * background of the joystick widget.
     */
    public static final Property background = newProperty(0, BBrush.NULL, null);
    
    /**
     * The <code>border</code> property controls the border painted around the
     * visual edge of the joystick widget.
     */
    public static final Property border = newProperty(0, BBorder.inset, null);

    /**
     * The <code>ballPercent</code> property controls the percentage of the 
     * joystick widget's height &amp; width covered by the round "joystick" ball.
     */
    public static final Property ballPercent = newProperty(0, 0.33, 
        BFacets.make( BFacets.make("min", BDouble.make(0D)), BFacets.make("max", BDouble.make(.5D)) ) );
    
    /**
     * The <code>fillBallNormal</code> property controls the brush used to fill 
     * the round "joystick" ball in the middle of the widget, indicating that the
     * control is currently NOT active.
     */
    public static final Property fillBallNormal = newProperty(0, DEFAULT_BALL_BRUSH_IDLE, null);
        
    /**
     * The <code>fillBallDragging</code> property controls the brush used to fill 
     * joystick ball, indicating that the control is active, and the user is 
     * currently using the control to pan &amp; tilt the camera.
     */
    public static final Property fillBallDragging = newProperty(0, DEFAULT_BALL_BRUSH_DRAGGING, null);
        
    /**
     * The <code>keepDownInterval</code> property controls the interval 
     * at which the current PTZ action is fired again while the user
     * keeps the pointer pressed on the joystick.
     */
    public static final Property keepDownInterval =  newProperty( 0, BRelTime.make(1000L), 
            BFacets.make( BFacets.make("showMilliseconds", BBoolean.TRUE), BFacets.make("min", BRelTime.make(100L))) );
    
    /**
     * Internal action used to poll for cases where the user holds down the 
     * pointer to the joystick without moving it.  That is, a user chooses
     * to pan-right and holds the mouse down, indefinitely.
     */
    public static final Action checkMouseStillPressed = newAction(0, null);
    
    /**
     * This topic fires a PTZ movement action, indicating how the 
     * camera should be panned or tilted.
     */
    public static final Topic move = newTopic(0, null);

    //-------------------------------Type, Facets-------------------------------------//
    /**    
     * @return The "BVideoPanTiltJoystick" <code>Type</code> object for this 
     *         class.
     */
    public Type getType() 
    { 
        return TYPE; 
    }
    
    /**
     * The Type defined by this class.
     */
    public static final Type TYPE = Sys.loadType(BVideoPanTiltJoystick.class); 

    ////////////////////////////////FIELDS, Constants- STATE/////////////////////////
    public static final int STATE_IDLE = 0;
    /**
     * States are compared with >= STATE_DRAGGING_BALL throughout, so any value at or above 1
     * counts as dragging.
     */
    public static final int STATE_DRAGGING_BALL = 1;
    
    ////////////////////////////////FIELDS, Constants- SPEEDS////////////////////////
    public static final int SPEED_NONE = 0;
    /**
     * Speeds are ordered so paint and paintCurrentRegion can test ranges; SPEED_NONE comes from
     * the dead region around the centre.
     */
    public static final int SPEED_SLOW = 1;
    public static final int SPEED_MEDIUM = 2;
    public static final int SPEED_FAST = 3;
    
    ////////////////////////////////FIELDS, Constants- DIRECTIONS////////////////////////
    // These correspond to the positions/offsets on a keypad
    private static final int DIR_UPPER_LEFT = 7;
    private static final int DIR_UPPER = 8;
    private static final int DIR_UPPER_RIGHT = 9;
    private static final int DIR_LEFT = 4;
    private static final int DIR_RIGHT = 6;
    private static final int DIR_LOWER_LEFT = 1;
    private static final int DIR_LOWER = 2;
    private static final int DIR_LOWER_RIGHT = 3;
    
    ////////////////////////////////FIELDS, Constants- Misc.///////////////////////////
    private static final double slowPercent = .65D;
    /**
     * Pen for the speed outline stroked around the box while dragging; cap and join are passed to
     * BPen.make as given.
     */
    private static final BPen solidPen;
    private static final int cap = 102;
    private static final int join = 203;
    static {
        solidPen = BPen.make(1d, cap, join, null);
    }
    
    ////////////////////////////////FIELDS//////////////////////////////////////////
    public static Queue movementProcessingQueue = new Queue();
    public static Worker movementProcessingWorker = new Worker(movementProcessingQueue);
    static {
        movementProcessingWorker.start("BVideoPanTiltJoystick:worker");
    }
    
    /**
     * Either STATE_IDLE or STATE_DRAGGING_BALL; mouseDragged sets dragging, handleMouseReleased
     * sets idle, and computeBallCoordinates reads it to choose ball size and brush.
     */
    protected int joystickState;
    
    /**
     * mouseX/mouseY hold the last pointer position; box* is the inset drawing area set in
     * doLayout; ball* holds the ball bounds, recomputed by computeBallCoordinates before painting
     * and before each speed test.
     */
    protected double mouseX, mouseY, boxX, boxY, boxW, boxH, ballX, ballY, ballW, ballH;
    protected BBrush ballBrush;
    
    /**
     * speed is one of the SPEED_ constants, or -1 before the first drag; direction is a DIR_
     * keypad code, or -1 when the ball centre lies in no direction polygon.
     */
    protected int speed, direction;
    /**
     * Last action fired; mouseDragged compares it by identity to decide whether a new move must be
     * sent, and the repeat timer re-sends it.
     */
    protected BVideoPanTiltEnum panTiltAction;
    
    
    /**
     * Direction polygons built in doLayout from the box size; computeDirection tests them in a
     * fixed order, so the first polygon that contains the point wins.
     */
    protected PolygonGeom upperLeft, upper, upperRight, 
                          left, right, lowerLeft, lower, 
                          lowerRight;
    
    /**
     * Nested speed rectangles: deadRegion is sized by ballPercent, slowRegion takes 65% of the
     * box, and mediumRegion covers the whole box, so SPEED_FAST only arises when the pointer is
     * dragged outside the box.
     */
    protected RectGeom deadRegion, slowRegion, mediumRegion;
    
    protected boolean mouseOverWidget;
    
    /**
     * Pending repeat timer, scheduled in mouseDragged and asyncCheckMouseStillPressed and
     * cancelled in mouseDragged on an action change and in handleMouseReleased, which does not set
     * it back to null.
     */
    public Clock.Ticket checkMouseStillPressedTicket;
    
    ////////////////////////////////Property Accessors//////////////////////////////////
    /**
     * Gets the <code>background</code> property.
     * @return The background brush of this widget
     * @see #background
     */
    public BBrush getBackground() { return (BBrush)get( background ); }
    public void setBackground( BBrush b ) { set(background, b, null); }
    
    /**
     * @see #border
     */
    public BBorder getBorder() { return (BBorder)get(border); }
    public void setBorder(BBorder b) { set(border, b, null ); }

    public double getBallPercent() { return getDouble(ballPercent); }
    public void setBallPercent(double percentOfBox) { setDouble(ballPercent, percentOfBox, null); }
    
    public BBrush getFillBallNormal() { return (BBrush)get(fillBallNormal); }
    public void setFillBallNormal(BBrush b) { set(fillBallNormal, b, null ); }
    
    public BBrush getFillBallDragging() { return (BBrush)get(fillBallDragging); }
    public void setFillBallDragging(BBrush b) { set(fillBallDragging, b, null ); }
    
    public BRelTime getKeepDownInterval() { return (BRelTime)get(keepDownInterval); }
    public void setKeepDownInterval(BRelTime t) { set(keepDownInterval, t, null); }
    
    /**
     * Invoking the action routes to doCheckMouseStillPressed; Clock.schedule targets this same
     * action.
     */
    public void checkMouseStillPressed() { invoke(checkMouseStillPressed, null, null); }

    /**
     * Publishes the action to topic subscribers; it is called from the worker thread as well as
     * from the mouse handlers.
     */
    public void fireMove( BVideoPanTiltEnum panTiltAction ) { fire(move, panTiltAction, null); } 
    
    ////////////////////////////////Methods//////////////////////////////////
    public void doCheckMouseStillPressed() {
        // Runs when the Clock ticket fires; rather than firing on the calling thread, it queues
        // the move on the shared worker.
        movementProcessingQueue.enqueue( new Runnable() {
            public final void run() { asyncCheckMouseStillPressed(); }
        });
    }

    /**
     * Synchronized on this widget, like mouseDragged and mouseReleased, so it sees a consistent
     * action and state. It re-sends the current action, then schedules the next repeat only while
     * dragging; after release joystickState is idle and the chain stops.
     */
    public synchronized void asyncCheckMouseStillPressed() {
        fireMove(panTiltAction);
        
        if(joystickState >= STATE_DRAGGING_BALL)
            checkMouseStillPressedTicket = Clock.schedule(this, getKeepDownInterval(), 
                    checkMouseStillPressed, null);
    }
    
    public void computePreferredSize()
    {
        // Fixed 100 by 100 preferred size, matching the layout bounds set in the constructor.
        setPreferredSize(100d,100d);
    }
    
    public void doLayout( BWidget[] children )
    {
        // The box is inset one unit on each side, so a 100x100 widget gets a 98x98 box starting at
        // (1,1).
        this.boxX = 1d;
        this.boxY = 1d;
        this.boxW = this.getWidth() - 2;
        this.boxH = this.getHeight() - 2;
        
        // Regions depend only on the box size and ballPercent, so they are rebuilt on each layout
        // rather than on each drag.
        computeRegionCoordinates();
    }
    
    public void paint( Graphics g )
    {
        g.useAntiAliasing(true);
        
        try {
            // push/pop keeps the background brush from carrying over into later drawing.
            g.push();
            g.setBrush(getBackground());
            g.fillRect(boxX, boxY, boxW, boxH);
        }
        finally { g.pop(); }
        
        getBorder().paint(g, boxX, boxY, boxW, boxH);
        
        // Ball bounds are refreshed on every paint, so the idle ball re-centres after release.
        computeBallCoordinates();
        // Order matters: the region highlight and speed outline are drawn before the ball, so the
        // ball stays on top.
        if(joystickState >= STATE_DRAGGING_BALL) {
            paintCurrentRegion(g);
            if(speed >= SPEED_SLOW) {
                g.setPen(solidPen);
                g.setBrush(computeSpeedBrush());
                // The outline uses the same speed-dependent brush as the highlighted region.
                g.strokeRect(boxX, boxY, boxW, boxH);
            }
        }
        
        paintBall(g);

        g.useAntiAliasing(false);
    }
    
    protected void paintBall(Graphics g)
    {
        EllipseGeom ball = new EllipseGeom(ballX, ballY, ballW, ballH);
        g.setPen(BPen.make(1d));
        // Fills with the brush that computeBallCoordinates chose for the current state.
        g.setBrush(ballBrush);
        g.fill(ball);
    }
    
    protected void computeBallCoordinates()
    {
        final double ballPercent = getBallPercent();
        
        // Dragging: the ball shrinks to ballPercent/1.2 of the box and follows the pointer.
        // Example with a 98x98 box and ballPercent 0.33: size is 0.275*98 = 26.95; mouse at
        // (50,10) gives ballX = 50-13.475 = 36.525 and ballY = -3.475, which the clamp raises to
        // boxY = 1.
        if(joystickState >= STATE_DRAGGING_BALL) {
            final double xPct = (ballPercent/1.2);
            final double yPct = (ballPercent/1.2);
            ballW = boxW * xPct;
            ballH = boxH * yPct;
            
            // Taking the smaller side keeps the ball round when the widget is not square.
            final double bW = ballW > ballH ? ballH : ballW;
            ballW = ballH = bW;
            
            ballX = mouseX - ballW/2;
            ballY = mouseY - ballH/2;

            // Resets any larger state value back to exactly STATE_DRAGGING_BALL.
            joystickState = STATE_DRAGGING_BALL;
            
            // Clamping keeps the ball inside the box, so computeDirection, which uses the ball
            // centre, sees a clamped point even when the pointer is outside the widget.
            if(ballX < boxX) ballX = boxX;
            if(ballX > boxW - ballW) ballX = boxW - ballW;
            
            if(ballY < boxY) ballY = boxY;
            if(ballY > boxH - ballH) ballY = boxH - ballH;
            
            this.ballBrush = getFillBallDragging();
        } else {
            // Idle: the ball uses the full ballPercent and is centred. Example: a 98x98 box with
            // 0.33 gives a ball 32.34 wide at x = 1+49-16.17 = 33.83.
            ballW = boxW * ballPercent;
            ballH = boxH * ballPercent;
            final double bW = ballW > ballH ? ballH : ballW;
            ballW = ballH = bW;
            
            ballX = boxX + boxW/2 - ballW/2;
            ballY = boxY + boxH/2 - ballH/2;
            this.ballBrush = getFillBallNormal();
        }
    }
    
    protected BBrush computeSpeedBrush()
    {
        BBrush fillReg = null;
        
        // SPEED_NONE and -1 would also get the fast brush, but paint and paintCurrentRegion only
        // call this for speeds 1 to 3.
        switch(speed)
        {
            case SPEED_SLOW:
                // One color per speed; a new brush is made on each call.
                fillReg = BBrush.makeSolid(BColor.make(0x333399FF, true));
                break;
            case SPEED_MEDIUM:
                fillReg = BBrush.makeSolid(BColor.make(0x883399FF, true));
                break;
            case SPEED_FAST:
            default:
                fillReg = BBrush.makeSolid(BColor.make(0xEE3399FF, true));
                break;
        }
        
        return fillReg;
    }
    
    protected void fillCurrentRegion(Graphics g)
    {
        // Fills the polygon for the current direction with the brush the caller already set; -1
        // and any unknown code draw nothing.
        switch(this.direction)
        {
            default:
            case -1:
                break;
            case DIR_UPPER:
                g.fill(upper);
                break;
            case DIR_UPPER_RIGHT:
                g.fill(upperRight);
                break;
            case DIR_RIGHT:
                g.fill(right);
                break;
            case DIR_LOWER_RIGHT:
                g.fill(lowerRight);
                break;
            case DIR_LOWER:
                g.fill(lower);
                break;
            case DIR_LOWER_LEFT:
                g.fill(lowerLeft);
                break;
            case DIR_LEFT:
                g.fill(left);
                break;
            case DIR_UPPER_LEFT:
                g.fill(upperLeft);
                break;
        }
    }
    
    protected void paintCurrentRegion(Graphics g) 
    {
        // Nothing is highlighted in the dead region (SPEED_NONE) or before the first drag (speed
        // -1).
        if(this.speed >= SPEED_SLOW && this.speed <= SPEED_FAST) {
            g.setBrush(computeSpeedBrush());
            if(this.direction > -1)
                fillCurrentRegion(g);
        }
    }
    
    protected void computeRegionCoordinates()
    {
        // Must run after doLayout sets the box fields; all eleven shapes are rebuilt together.
        computeUpperLeftRegion();
        computeUpperRegion();
        computeUpperRightRegion();
        computeLeftRegion();
        computeRightRegion();
        computeLowerLeftRegion();
        computeLowerRegion();
        computeLowerRightRegion();
        
        computeDeadRegion();
        computeSlowRegion();
        computeMediumRegion();
    }
    
    protected void computeUpperLeftRegion() 
    {
        // Polygon coordinates are fractions of boxW and boxH with edges at 25%, 40%, 50%, 60% and
        // 75%; corner pieces reach from the box corner to the 40% point.
        final double[] xs = { boxX, boxW*.25D, boxW*.40D, boxX };
        final double[] ys = { boxY, boxY, boxH*.40D, boxH*.25D };

        this.upperLeft = new PolygonGeom(xs, ys, xs.length);
    }
    
    protected void computeUpperRegion() 
    {
        // Upper wedge: wide along the top edge from 25% to 75%, narrowing through the 40% and 60%
        // points to the centre at (boxW/2, boxH/2).
        final double[] xs = { boxW*.25D, boxW*.75D, boxW*.60D, boxW/2, boxW*.40D };
        final double[] ys = { boxY, boxY, boxH*.40D, boxH/2, boxH*.4D };
        
        this.upper = new PolygonGeom(xs, ys, xs.length);
    }
    
    protected void computeUpperRightRegion() 
    {
        final double[] xs = { boxW, boxW, boxW*.60D, boxW*.75D };
        final double[] ys = { boxY, boxH*.25D, boxH*.40D, boxY };
        
        this.upperRight = new PolygonGeom(xs, ys, xs.length);
    }

    protected void computeLeftRegion() 
    {
        // Left wedge mirrors the upper one: along the left edge from 25% to 75% of the height,
        // meeting the centre between the 40% and 60% points.
        final double[] xs = { boxX, boxW*.40D, boxW/2, boxW*.40D, boxX };
        final double[] ys = { boxH*.25D, boxH*.4D, boxH/2, boxH*.6D, boxH*.75D };
        
        this.left = new PolygonGeom(xs, ys, xs.length);
    }
    
    protected void computeRightRegion() 
    {
        final double[] xs = { boxW, boxW*.60D, boxW/2, boxW*.60D, boxW };
        final double[] ys = { boxH*.25D, boxH*.4D, boxH/2, boxH*.6D, boxH*.75D };
        
        this.right = new PolygonGeom(xs, ys, xs.length);
    }
    
    protected void computeLowerLeftRegion() 
    {
        final double[] xs = { boxX, boxW*.25D, boxW*.40D, boxX };
        // Lower pieces mirror the upper ones vertically, using boxH as the bottom edge and the 60%
        // and 75% lines.
        final double[] ys = { boxH, boxH, boxH*.60D, boxH*.75D };
        
        this.lowerLeft = new PolygonGeom(xs, ys, xs.length);
    }

    protected void computeLowerRegion() 
    {
        final double[] xs = { boxW*.25D, boxW*.75D, boxW*.60D, boxW/2, boxW*.40D };
        final double[] ys = { boxH, boxH, boxH*.60D, boxH/2, boxH*.6D };
        
        this.lower = new PolygonGeom(xs, ys, xs.length);
    }
    
    protected void computeLowerRightRegion() 
    {
        final double[] xs = { boxW, boxW, boxW*.60D, boxW*.75D };
        final double[] ys = { boxH, boxH*.75D, boxH*.60D, boxH };
        
        this.lowerRight = new PolygonGeom(xs, ys, xs.length);
    }
    
    protected void computeDeadRegion() 
    {
        final double ballPercent = getBallPercent();
        // The dead zone is centred and sized by ballPercent; with a 98x98 box and 0.33 it spans
        // 32.83 to 65.17 on each axis, so small drags near the centre yield SPEED_NONE.
        final double deadW = boxW * ballPercent;
        final double deadH = boxH * ballPercent;
        final double deadX = (boxW/2) - deadW/2;
        final double deadY = (boxH/2) - deadH/2;
        
        this.deadRegion = new RectGeom(deadX, deadY, deadW, deadH);
    }

    protected void computeSlowRegion() 
    {
        // The slow zone is 65% of the box: for a width of 98 it spans 17.15 to 80.85.
        final double deadW = boxW * slowPercent;
        final double deadH = boxH * slowPercent;
        final double deadX = (boxW/2) - deadW/2;
        final double deadY = (boxH/2) - deadH/2;
        
        this.slowRegion = new RectGeom(deadX, deadY, deadW, deadH);
    }
    
    protected void computeMediumRegion() 
    {
        // Medium covers the whole box, so any point outside the dead and slow zones but inside the
        // box is medium.
        this.mediumRegion = new RectGeom(boxX, boxY, boxW, boxH);
    }
    
    public synchronized void mouseReleased(BMouseEvent event) 
    {
        mouseX = event.getX();
        mouseY = event.getY();
        
        // Runs inside this synchronized method, so the reset cannot interleave with a re-fire on
        // the worker.
        handleMouseReleased();
        
        repaint();
    }
    
    protected void handleMouseReleased()
    {
        // Resets all drag state; with direction -1 and SPEED_NONE, the repaint shows no highlight
        // and a centred ball.
        this.joystickState = STATE_IDLE;
        this.speed = SPEED_NONE;
        this.direction = -1;
        this.panTiltAction = BVideoPanTiltEnum.none;
        // The stop action none is fired only when a ticket exists, which holds after any drag
        // because mouseDragged always leaves one set; the field is not cleared here, so later
        // releases also fire none.
        if(checkMouseStillPressedTicket != null) {
            checkMouseStillPressedTicket.cancel();
            fireMove(panTiltAction);
        }
    }
    
    public void mouseEntered(BMouseEvent event) 
    { 
        // The cursor is changed only when the widget is attached to a shell.
        if(getShell() != null)
            setMouseCursor(MouseCursor.grabHand);
        
        mouseOverWidget = true;
        repaint();
    }
    
    public void mouseExited(BMouseEvent event) 
    { 
        if(getShell() != null)
            setMouseCursor(MouseCursor.normal);
        
        mouseOverWidget = false;
        repaint();
    }
    
    public synchronized void mouseDragged(BMouseEvent event)
    {
        mouseX = event.getX();
        mouseY = event.getY();
        
        // The prior state and action are captured before recomputing, so the method can tell a
        // fresh press or a changed action from a repeat of the same one.
        final int priorState = this.joystickState;
        final BVideoPanTiltEnum muhPanTiltAction = this.panTiltAction;
        
        this.joystickState = STATE_DRAGGING_BALL;
        
        // Order matters: computeSpeed refreshes the ball bounds, which computeDirection then
        // reads, and computePanTiltAction needs both. Example with a 98x98 box: mouse at (90,50)
        // is outside the dead and slow zones but inside the box, so SPEED_MEDIUM; the clamped ball
        // centre (84.5,50) falls in the right wedge, giving panRightMedium.
        this.speed = computeSpeed();
        this.direction = computeDirection();
        this.panTiltAction = computePanTiltAction();
        
        // A move is fired when a drag starts or the action changes, and the pending ticket is
        // cancelled first.
        if(priorState < STATE_DRAGGING_BALL || muhPanTiltAction != this.panTiltAction) {
            if(checkMouseStillPressedTicket != null)
                checkMouseStillPressedTicket.cancel();

            fireMove(this.panTiltAction);
        }
        // Starts the repeat chain when none is pending; while a live ticket exists, further drags
        // add no other ticket.
        if(checkMouseStillPressedTicket == null || checkMouseStillPressedTicket.isExpired()) 
            checkMouseStillPressedTicket = Clock.schedule(this, getKeepDownInterval(), 
                checkMouseStillPressed, null);
        
        repaint();
    }
    
    protected int computeSpeed()
    {
        // Also sets ballX/ballY, which computeDirection uses next; the speed itself comes from the
        // raw pointer, tested from the innermost rectangle outward.
        computeBallCoordinates();
        
        if(deadRegion.contains(mouseX, mouseY))
            return SPEED_NONE;
        if(slowRegion.contains(mouseX, mouseY))
            return SPEED_SLOW;
        if(mediumRegion.contains(mouseX, mouseY))
            return SPEED_MEDIUM;
        return SPEED_FAST;
    }
    
    protected int computeDirection()
    {
        // Direction uses the clamped ball centre rather than the raw pointer, so a pointer outside
        // the box still maps to a wedge inside it.
        final double x = ballX + ballW/2;
        final double y = ballY + ballH/2;
        
        // Polygons are tried in a fixed order starting at upper-left; the first match wins, and -1
        // means no polygon holds the point.
        if(upperLeft.contains(x, y)) return DIR_UPPER_LEFT;
        else if(upper.contains(x, y)) return DIR_UPPER;
        else if(upperRight.contains(x, y)) return DIR_UPPER_RIGHT;
        else if(left.contains(x, y)) return DIR_LEFT;
        else if(right.contains(x, y)) return DIR_RIGHT;
        else if(lowerLeft.contains(x, y)) return DIR_LOWER_LEFT;
        else if(lower.contains(x, y)) return DIR_LOWER;
        else if(lowerRight.contains(x, y)) return DIR_LOWER_RIGHT;
        else
            return -1;
    }
    
    protected BVideoPanTiltEnum computePanTiltActionSlow()
    {
        // Reached only when speed is SPEED_SLOW; a direction of -1 falls to the default branch and
        // throws IllegalStateException.
        switch(direction)
        {
            case DIR_UPPER_LEFT: 
                return BVideoPanTiltEnum.panLeftTiltUpSlow;
            case DIR_UPPER: 
                return BVideoPanTiltEnum.tiltUpSlow;
            case DIR_UPPER_RIGHT: 
                return BVideoPanTiltEnum.panRightTiltUpSlow;
            case DIR_LEFT: 
                return BVideoPanTiltEnum.panLeftSlow;
            case DIR_RIGHT: 
                return BVideoPanTiltEnum.panRightSlow;
            case DIR_LOWER_LEFT: 
                return BVideoPanTiltEnum.panLeftTiltDownSlow;
            case DIR_LOWER:
                return BVideoPanTiltEnum.tiltDownSlow;
            case DIR_LOWER_RIGHT: 
                return BVideoPanTiltEnum.panRightTiltDownSlow;
            default: 
                throw new IllegalStateException("Unrecognized direction index (" + direction + ") " +
                        "for speed index SPEED_SLOW (" + speed + ").");
        }
    }
    
    protected BVideoPanTiltEnum computePanTiltActionMedium() 
    {
        // Same direction mapping as the slow table, returning the medium actions.
        switch(direction)
        {
            case DIR_UPPER_LEFT: 
                return BVideoPanTiltEnum.panLeftTiltUpMedium;
            case DIR_UPPER: 
                return BVideoPanTiltEnum.tiltUpMedium;
            case DIR_UPPER_RIGHT: 
                return BVideoPanTiltEnum.panRightTiltUpMedium;
            case DIR_LEFT: 
                return BVideoPanTiltEnum.panLeftMedium;
            case DIR_RIGHT: 
                return BVideoPanTiltEnum.panRightMedium;
            case DIR_LOWER_LEFT: 
                return BVideoPanTiltEnum.panLeftTiltDownMedium;
            case DIR_LOWER:
                return BVideoPanTiltEnum.tiltDownMedium;
            case DIR_LOWER_RIGHT: 
                return BVideoPanTiltEnum.panRightTiltDownMedium;
            default: 
                throw new IllegalStateException("Unrecognized direction index (" + direction + ") " +
                        "for speed index SPEED_MEDIUM (" + speed + ").");
        }
    }
    
    protected BVideoPanTiltEnum computePanTiltActionFast() 
    {
        // Same direction mapping as the slow table, returning the fast actions.
        switch(direction)
        {
            case DIR_UPPER_LEFT: 
                return BVideoPanTiltEnum.panLeftTiltUpFast;
            case DIR_UPPER: 
                return BVideoPanTiltEnum.tiltUpFast;
            case DIR_UPPER_RIGHT: 
                return BVideoPanTiltEnum.panRightTiltUpFast;
            case DIR_LEFT: 
                return BVideoPanTiltEnum.panLeftFast;
            case DIR_RIGHT: 
                return BVideoPanTiltEnum.panRightFast;
            case DIR_LOWER_LEFT: 
                return BVideoPanTiltEnum.panLeftTiltDownFast;
            case DIR_LOWER:
                return BVideoPanTiltEnum.tiltDownFast;
            case DIR_LOWER_RIGHT: 
                return BVideoPanTiltEnum.panRightTiltDownFast;
            default: 
                throw new IllegalStateException("Unrecognized direction index (" + direction + ") " +
                        "for speed index SPEED_FAST (" + speed + ").");
        }
    }
    
    protected BVideoPanTiltEnum computePanTiltAction()
    {
        // When not dragging the action is none, whatever speed is still stored.
        if(joystickState < STATE_DRAGGING_BALL)
            return BVideoPanTiltEnum.none;
        
        switch(speed)
        {
            // In the dead zone the direction is not needed, so none is returned without checking
            // it.
            case SPEED_NONE:
                return BVideoPanTiltEnum.none;
            case SPEED_SLOW:
                return computePanTiltActionSlow();
            case SPEED_MEDIUM:
                return computePanTiltActionMedium();
            case SPEED_FAST:
                return computePanTiltActionFast();
            default:
                throw new IllegalStateException("Unrecognized speed index (" + speed + ").");
        }
    }

    /** @return the icon representing this widget in tree or palette views */
    public BIcon getIcon()
    {
        // One static icon, loaded once from the standard icon set and shared by all instances.
        return icon;
    }
    private static final BIcon icon;
    static
    {
        icon = BIcon.std("pan.png");
    }

    /**
	 * Initialize non-zero fields.
	 */
	private final void initFields()
	{
		this.mouseX = 0;
        this.mouseY = 0;
        // speed and direction start at -1, so nothing is painted and no action table is used until
        // the first drag; panTiltAction starts null, so it differs from any computed action.
        this.speed = -1;
        this.direction = -1;
        this.panTiltAction = null; 
        this.checkMouseStillPressedTicket = null;
	}
	
    //////////////////////////////CONSTRUCTOR/////////////////////////////////////////
    public BVideoPanTiltJoystick()
    {
    	initFields();
    	
        // Absolute layout at (1,1) sized 100x100; doLayout ignores its children argument and only
        // sizes the box.
        this.setLayout(BLayout.makeAbs(1,1,100.,100.));
    }
}
