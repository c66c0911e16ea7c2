/*
 * Draws a small camera icon widget, either as a filled rectangle with a triangle lens or as a
 * user-supplied image, and switches to the hover brushes while the mouse is over it. A left click
 * opens a non-modal pan-tilt-zoom dialog with live video, and a right click can open the camera's
 * actions menu. Every camera lookup takes the first BVideoPtzBinding child and resolves its ord
 * against the workbench shell's active ord target. Each paint reads the current bounds into x, y,
 * w and h and rebuilds the triangle before drawing, so the geometry always matches the current
 * size.
 */
package com.tridium.videoDriver.ui.camera;

import com.tridium.ui.Binder;
import com.tridium.ui.theme.Theme;
import com.tridium.videoDriver.VideoDriverLexicon;
import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.enums.BFoxVideoStreamEnum;
import com.tridium.videoDriver.enums.BVideoCompressionEnum;
import com.tridium.videoDriver.enums.BVideoFrameRateEnum;
import com.tridium.videoDriver.enums.BVideoResolutionEnum;
import com.tridium.videoDriver.ui.BVideoPlayer;
import com.tridium.videoDriver.ui.playback.BLiveVideo;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.BPen;
import javax.baja.gx.BSize;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.gx.PolygonGeom;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLayout;
import javax.baja.ui.BWidget;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.units.BUnit;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.nav.menu.NavMenuUtil;
import javax.baja.workbench.view.BWbView;

/**
 * Widget for video cameras.
 *
 */
public class BVideoCameraWidget
  extends BWidget
{

////////////////////////////////////////////////////////////////
// Brush Default Values
////////////////////////////////////////////////////////////////

  /**
   * Default value for <code>cameraRectangleFill</code> property.
   * @see #getCameraRectangleFill
   * @see #setCameraRectangleFill
   */
  public static final BBrush DEFAULT_CAMERA_RECTANGLE_BRUSH = 
    BBrush.makeLinearGradient(new BBrush.Stop[] {
      BBrush.stop(90, BColor.black), 
      BBrush.stop(100, BColor.gray)});

  /**
   * Default value for <code>cameraTriangleFill</code> property.
   * @see #getCameraTriangleFill
   * @see #setCameraTriangleFill
   */
  public static final BBrush DEFAULT_CAMERA_TRIANGLE_BRUSH = 
    BBrush.makeLinearGradient(new BBrush.Stop[] {
      BBrush.stop(80, BColor.black),
      BBrush.stop(100, BColor.gray)});
  
  /**
   * Hover variant of the rectangle brush. strokeCamera uses it while mouseOverWidget is true. If
   * its paint is an image, drawCameraUserImage draws that image instead of the normal one.
   */
  public static final BBrush DEFAULT_CAMERA_RECTANGLE_BRUSH_MOUSE_OVER = 
    BBrush.makeLinearGradient(new BBrush.Stop[] {
                                BBrush.stop(90, BColor.blue), 
                                BBrush.stop(100, BColor.slateBlue)});

  /**
   * Hover variant of the triangle brush, picked by strokeCamera while mouseOverWidget is true.
   */
  public static final BBrush DEFAULT_CAMERA_TRIANGLE_BRUSH_MOUSE_OVER = 
    BBrush.makeLinearGradient(new BBrush.Stop[] { 
                                BBrush.stop(80, BColor.blue),  
                                BBrush.stop(100, BColor.slateBlue)});

  public static final BBrush DEFAULT_JOYSTICK_BACKGROUND_BRUSH = 
    BBrush.makeSolid(BColor.transparent);

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public BBrush getCameraRectangleFill() { return (BBrush)get(cameraRectangleFill); }
  public void setCameraRectangleFill(BBrush v) { set(cameraRectangleFill, v, null); }
  /**
   * If this brush's paint is a BBrush.Image, drawCamera draws that image scaled to the widget
   * instead of the rectangle and triangle shapes.
   */
  public static final Property cameraRectangleFill = newProperty(0,
  DEFAULT_CAMERA_RECTANGLE_BRUSH, null);
  
  public BBrush getCameraRectangleFillMouseOver() { return (BBrush)get(cameraRectangleFillMouseOver); }
  public void setCameraRectangleFillMouseOver(BBrush v) { set(cameraRectangleFillMouseOver, v, null); }
  /**
   * In image mode this brush only matters when its paint is also an image; otherwise the normal
   * image stays on screen during hover.
   */
  public static final Property cameraRectangleFillMouseOver = newProperty(0, 
    DEFAULT_CAMERA_RECTANGLE_BRUSH_MOUSE_OVER, null);
  
  public BBrush getCameraTriangleFill() { return (BBrush)get(cameraTriangleFill); }
  public void setCameraTriangleFill(BBrush v) { set(cameraTriangleFill, v, null); }
  public static final Property cameraTriangleFill = newProperty(0, 
    DEFAULT_CAMERA_TRIANGLE_BRUSH, null);

  
  public BBrush getCameraTriangleFillMouseOver() { return (BBrush)get(cameraTriangleFillMouseOver); }
  public void setCameraTriangleFillMouseOver(BBrush v) { set(cameraTriangleFillMouseOver, v, null); }
  public static final Property cameraTriangleFillMouseOver = newProperty(0, 
    DEFAULT_CAMERA_TRIANGLE_BRUSH_MOUSE_OVER, null);
  
  public BPen getCameraOutline() { return (BPen)get(cameraOutline); }
  public void setCameraOutline(BPen v) { set(cameraOutline, v, null); }
  /**
   * The same pen strokes both the rectangle outline and the triangle outline.
   */
  public static final Property cameraOutline = newProperty(0, BPen.DEFAULT, null);

  public BBrush getZoomBackground() { return (BBrush)get(zoomBackground); }
  public void setZoomBackground(BBrush v) { set(zoomBackground, v, null); }
  /**
   * The default is read from the current theme's scroll bar control background when the class
   * loads.
   */
  public static final Property zoomBackground = newProperty(0, 
    Theme.scrollBar().getControlBackground(), null);
  
  /**
   * Size of the PTZ dialog
   */
  public BSize getPtzDialogSize() { return (BSize)get(ptzDialogSize); }
  public void setPtzDialogSize(BSize v) { set(ptzDialogSize, v, null); }
  /**
   * The default is a zero-by-zero size.
   */
  public static final Property ptzDialogSize = newProperty(0, BSize.make(0,0), null);
  
  /**
   * Border of the PTZ dialog
   */
  public BBorder getPtzBorder() { return (BBorder)get(ptzBorder); }
  public void setPtzBorder(BBorder v) { set(ptzBorder, v, null); }
  public static final Property ptzBorder = newProperty(0, BBorder.inset, null);
  
  /**
   * Time button is depressed that the pan/tilt commands will be sent until canceled
   */
  public BRelTime getPanTiltKeepDownInterval() { return (BRelTime)get(panTiltKeepDownInterval); }
  /**
   * The property's facets declare a default of 1000 ms and a minimum of 100 ms, shown with
   * milliseconds.
   */
  public void setPanTiltKeepDownInterval(BRelTime v) { set(panTiltKeepDownInterval, v, null); }
  
  /**
   * Time button is depressed that the pan/tilt commands will be sent until canceled
   */
  public static final Property panTiltKeepDownInterval = newProperty(0, BRelTime.make(1000), 
    BFacets.make(
      BFacets.make(BFacets.SHOW_MILLISECONDS, BBoolean.TRUE),
      BFacets.make(BFacets.MIN, BRelTime.make(100))
    )
  );
  
  /**
   * Time button is depressed that the zoom command will be sent until canceled
   */
  public BRelTime getZoomKeepDownInterval() { return (BRelTime)get(zoomKeepDownInterval); }
  /**
   * The facets mirror the pan/tilt interval: default 1000 ms, minimum 100 ms, shown with
   * milliseconds.
   */
  public void setZoomKeepDownInterval(BRelTime v) { set(zoomKeepDownInterval, v, null); }
  
  /**
   * Time button is depressed that the zoom command will be sent until canceled
   */
  public static final Property zoomKeepDownInterval = newProperty(0, BRelTime.make(1000), 
    BFacets.make(
      BFacets.make(BFacets.SHOW_MILLISECONDS, BBoolean.TRUE),
      BFacets.make(BFacets.MIN, BRelTime.make(100))
    )
  );
  
  
  /**
   * Flag to show the PTZ actions menu
   */
  public boolean getShowActionsMenu() { return getBoolean(showActionsMenu); }
  /**
   * mousePressed reads this flag, and a right click opens the actions menu only when it is true;
   * the default is false.
   */
  public void setShowActionsMenu(boolean v) { setBoolean(showActionsMenu, v, null); }
  
  /**
   * Flag to show the PTZ actions menu
   */
  public static final Property showActionsMenu = newProperty(0, false, null);
  
  /**
   * RefreshRate setting
   */
  public int getRefreshRate() { return getInt(refreshRate); }
  /**
   * The facets declare a range of 25 to 1000 milliseconds, with a default of 50.
   */
  public void setRefreshRate(int v) { setInt(refreshRate, v, null); }
  
  /**
   * RefreshRate setting
   */
  public static final Property refreshRate = newProperty(0, 50, 
    BFacets.make(
      BFacets.MIN, BInteger.make(25),
      BFacets.MAX, BInteger.make(1000),
      BFacets.UNITS, BUnit.getUnit("millisecond")
      )
    );
  
  /**
   * Resolution setting
   */
  public BVideoResolutionEnum getResolution() { return (BVideoResolutionEnum)get(resolution); }
  /**
   * Defaults to the low resolution constant.
   */
  public void setResolution(BVideoResolutionEnum v) { set(resolution, v, null); }
  
  /**
   * Resolution setting
   */
  public static final Property resolution = newProperty(0, BVideoResolutionEnum.low, null);
  
  /**
   * FrameRate setting
   */
  public BVideoFrameRateEnum getFrameRate() { return (BVideoFrameRateEnum)get(frameRate); }
  public void setFrameRate(BVideoFrameRateEnum v) { set(frameRate, v, null); }
  
  /**
   * FrameRate setting
   */
  public static final Property frameRate = newProperty(0, BVideoFrameRateEnum.low, null);

  /**
   * Compression setting
   */
  public BVideoCompressionEnum getCompression() { return (BVideoCompressionEnum)get(compression); }
  public void setCompression(BVideoCompressionEnum v) { set(compression, v, null); }
  
  /**
   * Compression setting
   */
  public static final Property compression = newProperty(0, BVideoCompressionEnum.medium, null);

  /**
   * Stream facets setting
   */
  public BFacets getStreamFacets() { return (BFacets)get(streamFacets); }
  /**
   * Defaults to BFacets.DEFAULT.
   */
  public void setStreamFacets(BFacets v) { set(streamFacets, v, null); }
  
  /**
   * Stream facets setting
   */
  public static final Property streamFacets = newProperty(0, BFacets.DEFAULT, null);

  
  /**
   * Fox video stream setting
   */
  public BFoxVideoStreamEnum getVideoStreamFox() { return (BFoxVideoStreamEnum)get(videoStreamFox); }
  /**
   * Defaults to the inherit constant.
   */
  public void setVideoStreamFox(BFoxVideoStreamEnum v) { set(videoStreamFox, v, null); }
  
  /**
   * Fox video stream setting
   */
  public static final Property videoStreamFox = newProperty(0, BFoxVideoStreamEnum.inherit, null);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/  
  
  public static final String PAN_TILT_ZOOM = "PanTiltZoom";
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  protected double x;
  /**
   * x, y, w and h are refreshed from the widget bounds on every paint. The drawing code uses only
   * w and h, in local coordinates based at (0,0).
   */
  protected double y;
  protected double w;
  protected double h;
  /**
   * Rebuilt by computeCameraTriangle on every paint and null until the first paint.
   */
  protected PolygonGeom cameraTriangle;
  protected PolygonGeom cameraRectangle;

  protected BVideoPtzCameraWidgetBinding binding;

  protected BVideoPlayer videoPlayer;
  
  /**
   * Set by mouseEntered and cleared by mouseExited. Both drawing paths read it to choose the hover
   * brushes.
   */
  protected boolean                 mouseOverWidget;

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BVideoCameraWidget.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/  
  
////////////////////////////////////////////////////////////////
// Widget
////////////////////////////////////////////////////////////////


  /**
   * Perform painting.
   */
  @Override
  public void paint(Graphics g)
  {
    // The bounds must be cached first because computeCameraTriangle reads w and h.
    x = getX();
    y = getY();
    w = getWidth();
    h = getHeight();
    computeCameraTriangle();
    
    // Draw the camera
    drawCamera(g);

    // Paint the children over the camera.
    super.paint(g);
  }
  
  /**
   * The image is scaled independently on each axis to fill the widget. For example, a 120x40 image
   * in a 60x20 widget is scaled by 0.5 on both axes. During hover it is replaced by the hover
   * brush's image when that brush's paint is an image.
   */
  protected void drawCameraUserImage(Graphics g, BImage image)
  {
    try
    {
      // The push/pop pair keeps the scale transform from leaking into later painting, including
      // super.paint for the children.
      g.push();
  
      BImage imageToPaint = image;

      if(mouseOverWidget)
      {
        BBrush.Paint       paint  = getCameraRectangleFillMouseOver().getPaint();

        if(paint instanceof BBrush.Image)
        {
          imageToPaint = ((BBrush.Image)paint).getImage();
        }
      }
      
      // Scale the image to fill the widget.

      g.transform(BTransform.makeScale(getWidth()/imageToPaint.getWidth(), 
          getHeight()/imageToPaint.getHeight()));
      
      // The image is drawn at the origin after scaling, so it covers exactly the widget's width
      // and height.
      g.drawImage(imageToPaint, 0, 0);
    }
    finally
    {
      g.pop();
    }
  }

  // Draws the camera from the user supplied image if the rectangle fill
  // is an image, otherwise strokes the rectangle and triangle shapes.
  protected void drawCamera(Graphics g)
  {
    // Only the non-hover rectangle brush decides the mode; the hover brush cannot switch an image
    // camera to shapes.
    BBrush.Paint paint = getCameraRectangleFill().getPaint();

    if(paint instanceof BBrush.Image)
    {
      // The user supplied an image for the camera.
      drawCameraUserImage(g, ((BBrush.Image)paint).getImage());
    }
    else
    {
      strokeCamera(g);
    }
  }
  
  /**
   * The body rectangle takes the left 80% of the width and the triangle takes the rest. With w=60
   * and h=20, the rectangle spans 0 to 48 and the triangle joins (48,10), (60,0) and (60,20).
   */
  protected void strokeCamera(Graphics g)
  {
    try
    {
      g.push();
      // Anti-aliasing is switched off again at the end, and g.pop restores the graphics state even
      // if drawing throws.
      g.useAntiAliasing(true);

      // Set the pen and the brush
      g.setPen(getCameraOutline());

      // The background of the rectangle has two states which
      // depend on whether the mouse is over this widget.
      BBrush black;
      
      if(mouseOverWidget)
      {
        black = getCameraRectangleFillMouseOver();
      }
      else
      {
        black = getCameraRectangleFill();
      }
      
      // The brush is chosen per paint, so a mouseEntered or mouseExited followed by repaint
      // changes the colours at once.
      g.setBrush(black);

      // Paint the rectangle (in our local coordinates)
      g.fillRect(0, 0, w * 0.8, h);

      // Draw the rectangle outline
      g.strokeRect(0, 0, w * 0.8, h);

      // Set the gradient (again, in our local coordinate space,
      // based at (0,0))

      BBrush gradient;
      
      if(mouseOverWidget) 
      {
        gradient = getCameraTriangleFillMouseOver();
      }
      else
      {
        gradient = getCameraTriangleFill();
      }
      
      // Set the brush for the gradient.
      g.setBrush(gradient);
      // Filling before stroking keeps the outline visible on top of the gradient.
      g.fill(cameraTriangle);
      g.stroke(cameraTriangle);

      g.useAntiAliasing(false);
    }
    finally
    {
      g.pop();
    }
  }

  /**
   * Builds the three-point lens polygon from the cached w and h. With w=60 and h=20 the points are
   * (48,10), (60,0) and (60,20), so the apex sits at the rectangle's right edge halfway down.
   */
  protected void computeCameraTriangle()
  {
    double[] x = new double[3];
    double[] y = new double[3];
    
    int i = 0;
    x[i] = 0.8 * w;   y[i] = 0.50*h;  i++;
    x[i] = w;         y[i] = 0.0;     i++;
    x[i] = w;         y[i] = h;       i++;

    // i is 3 here, the number of points filled in.
    cameraTriangle = new PolygonGeom(x, y, i);
  }
  
  @Override
  public void computePreferredSize()
  {
    // A fixed 60x20 preferred size matches the triangle and rectangle proportions computed above.
    this.setPreferredSize(60, 20);
  }


////////////////////////////////////////////////////////////////
// Event
////////////////////////////////////////////////////////////////

  protected String getPtzDialogTitle()
  {
    // The base title comes from the lexicon key PAN_TILT_ZOOM and is extended with the camera
    // description when that description is not blank.
    String dialogTitle = VideoDriverLexicon.LEX.getText(PAN_TILT_ZOOM);
    
    
    // The camera is resolved the same way as in showPtzDialog: the binding's ord is resolved
    // against the shell's active ord target and cast to BIVideoCamera.
    BVideoPtzBinding camBinding = getCameraBinding(); 
    BIVideoCamera videoCam = null;
    BWbShell wbShell = BWbShell.getWbShell(BVideoCameraWidget.this);
    BObject object = wbShell.getActiveOrdTarget().get();
    BOrd  ord = camBinding.getOrd();
    BObject device = ord.get(object);
    videoCam = (BIVideoCamera)device;
    
    String description = videoCam.getCameraDescription();
    
    // Trimming means a description made only of whitespace leaves the title unchanged. A
    // description of "Lobby" gives the base title followed by " - Lobby".
    if (description.trim().length() > 0)
    {
      dialogTitle += " - " + description;
    }
    
    return dialogTitle;
  }
  
  /**
   * Open a dialog with view for pan tilt zoom with
   * a live video preview
   */
  protected void showPtzDialog()
  {
    // Without a binding child the click does nothing.
    BVideoPtzBinding camBinding = getCameraBinding(); 
    if (camBinding == null)
    {
      return;
    }
    BIVideoCamera videoCam = null;
    BWbShell wbShell = BWbShell.getWbShell(BVideoCameraWidget.this);
    BObject object = wbShell.getActiveOrdTarget().get();
    BOrd  ord = camBinding.getOrd();
    BObject device = ord.get(object);
    videoCam = (BIVideoCamera)device;
    
    // A device that is not a BComponent, including null, opens no dialog.
    if (videoCam instanceof BComponent)
    {
      BLiveVideo liveVideo = new BLiveVideo();
      
      BVideoLayerPane pane = new BVideoLayerPane();
      // The child name "liveView" is the one BVideoCameraWidgetDialog.windowClosing looks up to
      // shut the live view down when the dialog closes.
      pane.add("liveView", liveVideo);
      
      
      // The dialog is created non-modal with this widget as owner, and the live view is hooked to
      // the camera only after the dialog is open.
      BDialog dialog = new BVideoCameraWidgetDialog(this, getPtzDialogTitle(), false, pane);
      dialog.setBoundsCenteredOnOwner();
      dialog.open();
      
      hookViewToCamera((BComponent)device, liveVideo);
    }
  }
  
  /**
   * Prepares a view to show a component: it leases the component, finds a session context if one
   * exists, then primes, lays out and starts the view. It then loads the component into the view,
   * obtains a Binder through the view and starts that binder on the component's resolved nav ord,
   * returning it to the caller.
   */
  public static Binder hookViewToCamera(BObject object, BWbView view)
  {
    BComponent component = (BComponent)object;
    // The lease happens before anything else so the component is available while the view loads.
    component.lease();
    view.fw(403);

    Context context = null;
    try
    {
      // If the session lookup fails, the stack trace is printed and loading continues with a null
      // context.
      BISession session = BOrd.toSession(object);
      if (session != null)
      {
        context = session.getSessionContext();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    view.prime();
    view.relayout();
    view.start();
    view.loadValue(object, context);
    // A load error stops the method before any binder is obtained or started.
    if (view.getLoadError() != null)
      throw new BajaRuntimeException(view.getLoadError());

    Binder binder = (Binder) view.fw(302);

    // The binder receives the same context used by loadValue, which may be null.
    binder.start(component.getNavOrd().resolve(), context);
    
    return binder;

    
  }
  
  /**
   * Any failure while resolving the camera or building the menu is printed and swallowed, so a bad
   * binding only means no menu appears.
   */
  public void showActionsMenu(BMouseEvent e)
  {
    
    try
    {
      BVideoPtzBinding camBinding = getCameraBinding(); 
      BIVideoCamera videoCam = null;
      BWbShell wbShell = BWbShell.getWbShell(BVideoCameraWidget.this);
      BObject object = wbShell.getActiveOrdTarget().get();
      BOrd  ord = camBinding.getOrd();
      BObject device = ord.get(object);
      videoCam = (BIVideoCamera)device;
      
      if (videoCam instanceof BComponent)
      {

        // The menu lists the actions of the resolved camera component and opens at the mouse
        // event's position.
        NavMenuUtil.makeActionsMenu(this, (BComponent)videoCam).open(e);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  @Override
  public void mouseEntered(BMouseEvent event)
  {
    // The cursor is only changed while the widget sits in a shell.
    if (this.getShell() != null)
    {
      this.setMouseCursor(MouseCursor.hand);
    }
    
    mouseOverWidget = true;
    
    // The repaint makes paint pick the hover brushes at once; mouseExited does the same to restore
    // the normal ones.
    repaint();
  }
  
  @Override
  public void mouseExited(BMouseEvent event)
  {
    if (this.getShell() != null)
    {
      this.setMouseCursor(MouseCursor.normal);
    }

    mouseOverWidget = false;
    repaint();
  }
  
  @Override
  public void mousePressed(BMouseEvent e)
  {
    if (getEnabled() && (e.getClickCount() >= 1))
    {
      // show the pan tilt control (left button)
      if ((e.getModifiers() & 0x10) != 0)
      {
        // This branch fires for any click count of at least one. The actions-menu branch below
        // needs exactly one click plus the showActionsMenu flag.
        showPtzDialog();
      }
      // right button
      else if ((e.getClickCount() == 1) && (e.getModifiers() & 4) != 0)
      {
        if (getShowActionsMenu())
        {
          showActionsMenu(e);
        }
      }
    }
  }


  /**
   * Always returns a new pane. Its camera is null when there is no binding, when the resolved
   * object is not a BIVideoCamera, or when resolution throws. The shell lookup runs before the try
   * block, so failures there are not caught.
   */
  public BVideoPtzDialogPane getPtzVideoPane()
  {
    BVideoPtzBinding camBinding = getCameraBinding(); 
    BIVideoCamera videoCam = null;
    
    BWbShell wbShell = BWbShell.getWbShell(BVideoCameraWidget.this);
    BObject object = wbShell.getActiveOrdTarget().get();
    
    if (camBinding != null)
    {
      try
      {
        BOrd  ord = camBinding.getOrd();
        BObject device = ord.get(object);
        if (device instanceof BIVideoCamera)
        {
          videoCam = (BIVideoCamera)device;
        }
        else
        {
          // For a null device, device.getType() throws inside the try block, and the catch also
          // leaves videoCam null.
          System.out.println("Camera widget is not bound to a BIVideoCamera. " + 
                             "It is bound to a " + device.getType().getTypeSpec() + ". " + 
                             "Are the binding properties configured incorrectly? " +
                             "Please have my program examined.");
          
          videoCam = null;
        }
      }
      catch (Exception e)
      {
        videoCam = null;
      }
    }
    // The pane receives this widget along with the possibly null camera.
    BVideoPtzDialogPane videoPane = new BVideoPtzDialogPane(this, videoCam);
    return videoPane;
  }
  
////////////////////////////////////////////////////////////////
// Accessor
////////////////////////////////////////////////////////////////
  protected BVideoPtzBinding getCameraBinding()
  {
    // Only the first BVideoPtzBinding child counts; any further bindings are ignored. With no such
    // child the result is null.
    BVideoPtzBinding bscb = null;
    Object[] children = 
      getChildren(com.tridium.videoDriver.ui.camera.BVideoPtzBinding.class);
    if ((children != null) && (children.length > 0))
    {
      bscb = ((BVideoPtzBinding)children[0]);
    }

    return bscb;
  }

  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private void initFields()
  {
    // The triangle stays null until the first paint calls computeCameraTriangle.
    cameraTriangle = null;
    cameraRectangle = null;
    binding = new BVideoPtzCameraWidgetBinding();
  }

  /**
   * Default constructor
   */
  public BVideoCameraWidget()
  {
    initFields();

    // The absolute layout positions the widget's children, which super.paint draws over the
    // camera.
    this.setLayout(BLayout.makeAbs(1, 1, 60, 20));
  }
  

}
