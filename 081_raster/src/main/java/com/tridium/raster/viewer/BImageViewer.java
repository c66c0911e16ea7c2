/*
 * Workbench view for one image file. Loading decodes the file into an unscaled image (actual) and
 * builds an edge pane with the picture in the centre and a name/date/size panel at the bottom.
 * updateImage scales that image down to the scroll pane when fit-to-window is on, and layout size
 * changes call it again. Each command is a small nested class that calls back into the viewer to
 * step to sibling images, rotate, resize, delete or change the background. The fit setting and
 * background colour are static, so they carry over to the next viewer that opens.
 */
package com.tridium.raster.viewer;

import com.tridium.gx.awt.BImageDecoder;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.colorchooser.BColorChooser;

import java.io.IOException;

import javax.baja.agent.AgentFilter;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbView;

/**
 * BImageViewer is a workbench view for a single image file.
 *
 */
public class BImageViewer
  extends BWbView
{

  // Define a value property to the content
  public static final Property content = newProperty(0, new BEdgePane());

////////////////////////////////////////////////////////////////
// WbView
////////////////////////////////////////////////////////////////

  public BMenu[] getViewMenus()
  {
    // The menu holds the same command objects as the toolbar, so enabling or disabling one command
    // affects both places; only the menu offers the background command.
    BMenu m= new BMenu(this.getType().getDisplayName(null));
    m.add("prev",     this.prev);
    m.add("next",     this.next);
    m.add(null,       new BSeparator());
    m.add("fit",      this.fit);
    m.add("bg",       this.background);
    m.add(null,       new BSeparator());
    m.add("rotl",     this.rotateLeft);
    m.add("rotr",     this.rotateRight);
    m.add("resize",   this.resize);
    return new BMenu[] { m };
  }

  public BToolBar getViewToolBar()
  {
    BToolBar tools = new BToolBar();
    tools.add("prev", this.prev);
    tools.add("next", this.next);
    tools.add(null, new BSeparator());
    tools.add("fit", this.fit);
    tools.add(null, new BSeparator());
    tools.add("rotl", this.rotateLeft);
    tools.add("rotr", this.rotateRight);
    tools.add("resize", this.resize);
    return tools;
  }

  public void doLoadValue(BObject value, Context cx) throws Exception
  {
    BIFile f = (BIFile)value;
    // The parent is cast to BIFile only so its read-only flag can decide whether editing commands
    // are enabled.
    BIFile parent = (BIFile)f.getNavParent();

    // load custom gif and other images if we have a decoder
    BImage actual = null;
    try
    {
      // GIF files are always loaded through BImage from their ord; other types use BImage only
      // when an image-decoder agent is registered for the file, and otherwise go through
      // ImageUtil.
      if (f.getType().is(ImageUtil.gifFileType))
        actual = BImage.make(f.getNavOrd()).sync();
      else
      {
        if (((BObject)f).getAgents().filter(AgentFilter.is(BImageDecoder.TYPE)).size() > 0)
          actual = BImage.make(f.getNavOrd()).sync();
        else
          actual = ImageUtil.toBImage(ImageUtil.read(f));
      }
      // The field is updated only when decoding finishes without an exception.
      this.actual = actual;
    }
    catch(Exception e)
    {
      // A decoding failure is printed and leaves the local image null, which marks the image as
      // broken below.
      System.out.println(e);
    }

    boolean broken=false;
    if (actual == null)
      broken = true;
    else
    {
      double w = actual.getWidth();
      double h = actual.getHeight();
      // An image that decodes but has zero or negative width or height is treated as broken.
      if (w <= 0 || h <= 0) broken = true;
    }

    // enable/disable controls (command 4 is handled as delete)
    boolean enable = !f.isReadonly() && !parent.isReadonly() && !broken;
    // Command id 4 is routed to delete() by invokeCommand. It is enabled, like rotate and resize,
    // only when the file and its directory are writable and the image decoded.
    this.setCommandEnabled(4, enable);
    this.rotateLeft.setEnabled(enable);
    this.rotateRight.setEnabled(enable);
    this.resize.setEnabled(enable);

    // A broken image replaces the whole content with an error label and returns, so updateImage is
    // never reached.
    if (broken)
    {
      BScrollPane scroll = new BScrollPane();
      String msg = lex.getText("viewer.brokenImage");
      scroll.setContent(new BBorderPane(new BLabel(errorIcon, msg), 5, 5, 5, 5));
      this.setContent(new BBorderPane(scroll, BBorder.inset, BInsets.DEFAULT));
      return;
    }

    // make components
    scrollPane.setViewportBackground(lastColor.toBrush());
    scrollPane.setContent(display);
    String mod  = f.getLastModified().toString(null);
    // The size in kb uses integer division with a floor of 1. A 640x480 file of 3000 bytes shows
    // "640 x 480 (2kb)", and a 500-byte file shows "(1kb)" rather than 0.
    String size = (int)actual.getWidth() + " x " + (int)actual.getHeight() + " (" + Math.max(1, f.getSize()/1024) + "kb)";
    BGridPane dash = new BGridPane(1);
    dash.setRowGap(2.0);
    dash.setHalign(BHalign.left);
    BFont font = Theme.widget().getBoldText();
    BLabel namel; dash.add("name", namel = new BLabel(f.getFileName(), font, BHalign.left)); namel.setForeground(BColor.white.toBrush());
    BLabel modl;  dash.add("mod",  modl  = new BLabel(mod,             BHalign.left)); modl.setForeground( BColor.white.toBrush());
    BLabel sizel; dash.add("size", sizel = new BLabel(size,            BHalign.left)); sizel.setForeground(BColor.white.toBrush());
    BScrollPane scrollDash = new BScrollPane();
    scrollDash.setViewportBackground(Theme.widget().getControlShadow());
    scrollDash.setContent(new BBorderPane(dash));
    // The content is the BEdgePane created as the default of the content property; the picture
    // goes in its centre and the info panel at the bottom.
    BEdgePane pane = (BEdgePane)this.getContent();
    pane.setCenter(new BBorderPane(scrollPane, BBorder.inset, BInsets.make(0.0, 0.0, 0.0, 0.0)));
    pane.setBottom(new BBorderPane(scrollDash, BBorder.inset, BInsets.make(0.0, 0.0, 0.0, 0.0)));

    // update image
    updateImage();
  }

  /**
   * Rescales only when the view's size has really changed since the last layout and fit-to-window
   * is on. lastw and lasth start at 0, so the first layout always counts as a change.
   */
  public void doLayout(BWidget[] kids)
  {
    super.doLayout(kids);
    if (this.getWidth() != lastw || this.getHeight() != lasth)
    {
      lastw = this.getWidth();
      lasth = this.getHeight();
      if (this.fit.isSelected())
        updateImage();
    }
  }

  public void paint(Graphics g)
  {
    // On the first paint the image is recomputed instead of calling super.paint. Every later paint
    // draws normally.
    if (this.firstPaint)
    {
      updateImage();
      this.firstPaint = false;
    }
    else
    {
      super.paint(g);
    }
  }


  /**
   * Fit mode leaves a 5-pixel margin on each side and only ever shrinks the image. For a 410x310
   * pane the room is 400x300, so an 800x400 image is scaled by min(0.5, 0.75) = 0.5 to 400x200. A
   * 300x200 image fits and is shown unscaled.
   */
  void updateImage()
  {
    if (this.actual == null) return;
    BImage img = this.actual;
    if (this.fit.isSelected())
    {
      double max = 5.0;
      double w = this.scrollPane.getWidth() - max*2;
      double h = this.scrollPane.getHeight()- max*2;
      // This guard skips scaling while the scroll pane has no usable size yet, for example before
      // its first layout.
      if (w > 0.0 && h > 0.0)
      {
        double iw = this.actual.getWidth();
        double ih = this.actual.getHeight();
        if (iw > w || ih > h)
        {
          double scale = Math.min(w/iw, h/ih);
          img = this.actual.transform(BTransform.makeScale(scale, scale));
        }
      }
    }
    this.display.setImage(img);
    // Relayout lets the scroll pane update its extent to the new image size.
    this.scrollPane.relayout();
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  public void delete() throws IOException
  {
    BWbShell shell = this.getWbShell();
    BIFile f = (BIFile)this.getCurrentValue();
    // The view moves to the next image before the file is deleted, because advance lists the
    // current file's siblings and looks up its name. With delete set, having no other image skips
    // the error dialog, and the file is still deleted.
    this.advance(shell, 1, true);
    f.delete();
  }

  void background()
  {
    BColor color = BColorChooser.openInDialog(this, lastColor);
    // A null colour means the chooser was cancelled, and the background is left unchanged.
    if (color == null) return;
    // The chosen colour is stored in the static field, so later viewers open with it.
    lastColor = color;
    this.scrollPane.setViewportBackground(color.toBrush());
    this.scrollPane.repaint();
  }

  void rotate(int degrees)
  {
    BIFile f = (BIFile)this.getCurrentValue();
    ImageUtil.Rotate r = new ImageUtil.Rotate(degrees);
    // The file is rewritten through ImageUtil.process, and the refresh command then reloads the
    // view so it shows the changed file.
    ImageUtil.process(this, new BIFile[] { f }, r);
    this.getWbShell().getRefreshCommand().invoke();
  }

  void resize()
  {
    BIFile f = (BIFile)this.getCurrentValue();
    ImageUtil.ResizeInput input = new ImageUtil.ResizeInput((int)this.actual.getWidth(), (int)this.actual.getHeight());
    // The resize runs only when the dialog returns 1. The input is pre-filled with the current
    // decoded size.
    if (BDialog.open(this, "Resize", input.getContent(), 3) != 1) return;
    int w = input.getWidth();
    int h = input.getHeight();
    ImageUtil.Resize r = new ImageUtil.Resize(w, h);
    ImageUtil.process(this, new BIFile[] { f }, r);
    this.getWbShell().getRefreshCommand().invoke();
  }

  void advance(BWbShell wb, int advance, boolean delete)
  {
    // get all the valid files in the same directory
    BIFile f = (BIFile)this.getCurrentValue();
    // Only siblings whose type is an image file type take part. The current file is matched by
    // file name within that filtered list.
    BIFile[] files = ((BIDirectory)f.getNavParent()).listFiles();
    files = (BIFile[])new Array(files).filter(new IFilter()
    {
      public boolean accept(Object o)
      {
        return ((BIFile)o).getType().is(ImageUtil.imageFileType);
      }
    }).trim();

    // find my index
    int id = -1;
    for (int i=0; i<files.length; i++)
        if (files[i].getFileName().equals(f.getFileName())) { id = i; break; }
    // Stepping needs the current file in the list plus at least one other image.
    if (id < 0 || files.length <2)
    {
      if (!delete)
        BDialog.error(this, "No prev/next file found");
      return;
    }

    // advance
    id += advance;
    // The index wraps at both ends. With 5 images, going back from index 0 gives -1, which becomes
    // 4; going forward from 4 gives 5, which becomes 0.
    if (id < 0) id = files.length-1;
    if (id >= files.length) id = 0;
    f = files[id];

    // goto
    BOrd view = BOrd.make(f.getAbsoluteOrd(), "view:" + this.getType().toString());
    wb.hyperlink(view);
  }

////////////////////////////////////////////////////////////////
// Dispatch
////////////////////////////////////////////////////////////////

  public CommandArtifact invokeCommand(int id) throws Exception
  {
    // Id 4 is the same command id that doLoadValue enables or disables. Every other id goes to the
    // default handling.
    switch(id)
    {
      case 4:
        this.delete();
        return null;

      default:
        return super.invokeCommand(id);
    }
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  static class PrevImage
    extends Command
  {
    PrevImage(BImageViewer v, BWidget f) { super(f, lex, "prevImage"); viewer = v; }
    /**
     * Steps back one image, and shows an error dialog when there is no other image.
     */
    public CommandArtifact doInvoke() { viewer.advance(viewer.getWbShell(), -1, false); return null; }
    private final BImageViewer viewer;
  }

  static class NextImage
    extends Command
  {
    NextImage(BImageViewer v, BWidget f) { super(f, lex, "nextImage"); viewer = v; }
    public CommandArtifact doInvoke() { viewer.advance(viewer.getWbShell(), 1, false); return null; }
    private final BImageViewer viewer;
  }

  static class FitToWindow
    extends ToggleCommand
  {
    /**
     * The initial selection comes from the static lastFit. setSelected reaches updateImage while
     * the viewer's later fields are still unset, and it returns at once because actual is still
     * null.
     */
    FitToWindow(BImageViewer v, BWidget f) { super(f, lex, "fitToWindow"); this.viewer = v; setSelected(lastFit); }
    /**
     * Every change of the toggle is stored for future viewers and applied to the current image at
     * once.
     */
    public void setSelected(boolean b) { super.setSelected(b); lastFit = b; viewer.updateImage(); }
    private final BImageViewer viewer;
  }

  static class Background
    extends Command
  {
    Background(BImageViewer v, BWidget f) { super(f, lex, "background"); this.viewer = v; }
    public CommandArtifact doInvoke() { viewer.background(); return null; }
    private final BImageViewer viewer;
  }

  static class RotateLeft
    extends Command
  {
    public RotateLeft(BImageViewer v, BWidget f) { super(f, lex, "rotateLeft"); this.viewer = v; }
    /**
     * 270 degrees is used for a left turn, and RotateRight uses 90 degrees.
     */
    public CommandArtifact doInvoke() { viewer.rotate(270); return null; }
    private final BImageViewer viewer;
  }

  static class RotateRight
    extends Command
  {
    public RotateRight(BImageViewer v, BWidget f) { super(f, lex, "rotateRight"); this.viewer = v; }
    public CommandArtifact doInvoke() { viewer.rotate(90); return null; }
    private final BImageViewer viewer;
  }

  static class Resize
    extends Command
  {
    public Resize(BImageViewer v, BWidget f) { super(f, lex, "resize"); this.viewer = v; }
    public CommandArtifact doInvoke() { viewer.resize(); return null; }
    private final BImageViewer viewer;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  Command prev = new PrevImage(this, this);
  Command next = new NextImage(this, this);
  ToggleCommand fit = new FitToWindow(this, this);
  Command background = new Background(this, this);
  Command rotateLeft = new RotateLeft(this, this);
  Command rotateRight = new RotateRight(this, this);
  Command resize = new Resize(this, this);
  /**
   * The decoded image at full size; the scaled copy lives only in the display label.
   */
  BImage actual;
  BLabel display = new BLabel();
  BScrollPane scrollPane = new BScrollPane();
  /**
   * Width and height at the last layout that changed size, used to detect resizes.
   */
  double lastw, lasth;
  boolean firstPaint = true;

  static final String FACETS_PATH = "/com/tridium/raster/viewer/rasterViewer.facets";
  static Lexicon lex = Lexicon.make("raster");
  static BImage errorIcon = BImage.make("module://icons/x32/error.png");
  /**
   * Static and shared by all viewers, so fit mode persists between openings.
   */
  static boolean lastFit = true;
  static BColor lastColor = BColor.NULL;

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BImageViewer.class);

}
