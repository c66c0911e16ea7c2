/*
 * Shows a preview image of one component and lets the user drag that component elsewhere.
 * setCurrentComponent resets the state that painting and dragging share: the component, its nav
 * name and icon for the drag image, and a preview widget from the preview factory. paint renders
 * that widget into an offscreen image, shrinks it to fit if needed and centres it. When there is
 * no sized preview, it instead draws a localized message. Drags carry the component in a Mark
 * envelope, drops are passed to the transfer helper, and removal does nothing.
 */
package com.tridium.workbench.preview;

import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.WidgetTheme;
import com.tridium.workbench.transfer.TransferUtil;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BTransform;
import javax.baja.gx.Graphics;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.SimpleDragRenderer;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.util.Lexicon;

/**
 *  Render a BWidget preview of a BComponent.
 * Implement drag&drop.
 * 
 * @see BComponentPreviewFactory
 */
public final class BComponentPreviewWidget
    extends BTransferWidget
  
{   
  
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentPreviewWidget.class);
  
  /**
   * Provides rendering of the widget.
   */
  public void paint(Graphics g)
  {
    double w = getWidth();
    double h = getHeight();
    // The label theme supplies the background, text brush and font for both paint branches.
    WidgetTheme wt = Theme.label(); // borrow this for rendering our region
    g.setBrush(wt.getWindowBackground());
    g.fillRect(0, 0, w, h);

    // A preview counts only if it exists and has a positive size; factories size their widget
    // before returning it.
    boolean hasPrev = prevWid != null && prevWid.getWidth() > 0d && 
                      prevWid.getHeight() > 0d;
    if (hasPrev)
    {
      // The fitting box leaves a 10-unit margin: a 200x150 widget lets the preview occupy at most
      // 190x140.
      double xPad = w - 10d;
      double yPad = h - 10d;

      // The preview is drawn into an image of its own size, clipped and pre-filled with the window
      // background so uncovered areas match the widget.
      BImage img = BImage.make(prevWid.getWidth(), prevWid.getHeight());
      Graphics temp = img.getGraphics();
      try
      {
        temp.clip(0, 0, prevWid.getWidth(), prevWid.getHeight());
        temp.setBrush(wt.getWindowBackground());
        temp.fillRect(0,0, 
          prevWid.getWidth(), 
          prevWid.getHeight());
        prevWid.paint(temp);
      }
      finally
      {
        // The offscreen graphics are released even if painting the preview throws.
        temp.dispose();
      }

      double wd = prevWid.getWidth();
      double ht = prevWid.getHeight();
      // The image only ever shrinks, by the smaller ratio so the aspect is kept. For a 380x140
      // preview in a 190x140 box, sx is 0.5 and sy is 1.0, so s is 0.5 and the image becomes
      // 190x70.
      if (wd > xPad || ht > yPad)
      {
        double sx = xPad/wd;
        double sy = yPad/ht;
        double s = Math.min(sx, sy);
        img = img.transform(BTransform.makeScale(s, s));
      }                              

      // Centres the possibly scaled image; a 190-wide image in a 200-wide widget lands at x 5.
      double imgX = (w - img.getWidth())/2;
      double imgY = (h - img.getHeight())/2;
      
      g.drawImage(img, imgX,imgY);
    }
    else
    {
      g.setBrush(wt.getTextBrush());
      BFont tf = wt.getTextFont();
      g.setFont(tf);
      String prevStr = lex.getText("PaletteSideBar.noPrevFound");
      double sw = tf.width(prevStr);
      double bottom = tf.getDescent();
      
      // The text is centred when it fits with an indent on both sides, otherwise it starts at 0;
      // prevIndent is then added in both cases.
      double x = (w > sw + 2*prevIndent) ? (w - sw)/2.0d: 0.0d;
      // The baseline sits one descent below the vertical middle; if the widget is shorter than the
      // descent, the baseline falls back to the font height.
      double y = (h > bottom) ? h / 2.0d + bottom: tf.getHeight();        
      
      g.drawString(prevStr, x + prevIndent, y);
    }
  }

  public TransferEnvelope getTransferData()
    throws Exception
  {
    // With no component set there is nothing to transfer.
    if (comp == null)
      return null;
    return TransferEnvelope.make(new Mark(comp));
  }
  
  public CommandArtifact insertTransferData(TransferContext cx)
  throws Exception
  {
    // Drops onto this widget are handed to the transfer helper with the current component as the
    // target.
    return TransferUtil.insert(this, cx, comp, null);
  }
  
  public CommandArtifact removeTransferData(TransferContext cx)
    throws Exception
  {
    // Nothing is removed when a drag out completes, and no undoable artifact is returned.
    return null;
  }
  
  /** start drag at the drag start point */
  public void mouseDragStarted(BMouseEvent event)
  {
    // Without a component no drag starts at all.
    if (comp == null)
      return;
    
    SimpleDragRenderer renderer = new SimpleDragRenderer(
        dragImage, dragDisplayName);    
    // The drag label's font comes from the tree theme, and both cursor offsets are the tree
    // expander width plus 4.
    renderer.font = Theme.tree().getFont(this);
    renderer.xCursorOffset = Theme.tree().getExpanderWidth() + 4;
    renderer.yCursorOffset = Theme.tree().getExpanderWidth() + 4;
    startDrag(event,
        makeTransferContext(TransferEnvelope.make(new Mark(comp))),
        renderer);
  }
  
  /**
   * Set the preview component.
   */
  public void setCurrentComponent(BComponent c)
  {
    //need to rebuild the preview and set the drag image    
    prevWid = null;
    // A null component resets the drag name to empty and the image to default, and prevWid stays
    // null so paint shows the message.
    comp = c;
    dragDisplayName = comp == null ? "": comp.getNavDisplayName(null);
    dragImage = comp == null ? BImage.DEFAULT: BImage.make(comp.getNavIcon());
    if (comp != null)
    {
      //ask the comp for the appropriate preview widget
      BComponentPreviewFactory factory = 
        BComponentPreviewFactory.makeFactory(comp, null);
      // The factory gets a null context, and it may return null, which paint treats as no preview.
      prevWid = factory.getPreviewWidget();            
    }
  }  
  
  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private BComponent comp;
  /**
   * This is rebuilt on every setCurrentComponent call and painted fresh into an image on each
   * paint.
   */
  private BWidget prevWid;
  private String dragDisplayName = "";
  private BImage dragImage = BImage.DEFAULT;
  private static Lexicon lex = Lexicon.make("workbench");
  private static final double prevIndent = 5;

}
