/*
 * A preview pane for the chooser model's selection. On each layout it picks a renderer, but only
 * when exactly one non-directory file is selected. Image MIME types get the image renderer, text
 * types the text renderer and every other type the default one. The chosen renderer gets the file
 * and is prepared with the area inside the insets. paint fills the background, lets the renderer
 * draw in coordinates shifted by the insets, then strokes the border; with no renderer only the
 * background and border appear.
 */
package com.tridium.ui.file;

import com.tridium.ui.theme.Theme;

import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BColor;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BFilePreview
  extends BWidget
{
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  public BFilePreview(FileChooserModel model)
  {
    this.model = model;
    
    // Each renderer is created once per preview and reused; findRenderer only changes the file it
    // holds.
    imageRenderer = new ImagePreviewRenderer(this);
    textRenderer = new TextPreviewRenderer(this);
    defaultRenderer = new DefaultPreviewRenderer(this);
  }

  public BFilePreview() {}
  
  ////////////////////////////////////////////////////////////////
  // Insets
  ////////////////////////////////////////////////////////////////
  
  public BInsets getInsets()
  {
    return insets;
  }
  
  ////////////////////////////////////////////////////////////////
  // Sizing
  ////////////////////////////////////////////////////////////////
  
  public void computePreferredSize()
  {
    // The preferred width is fixed at 150; the preferred height is the current height.
    setPreferredSize(150, getHeight());
  }
  
  public void doLayout(BWidget[] focusPath)
  {
    // The renderer is chosen again on every layout, so a new selection shows after the next
    // layout.
    renderer = this.findRenderer();
    
    if (renderer == null)
      return;

    // A 150 by 100 pane leaves 146 by 96 for the renderer with the 2-pixel insets.
    double width  = getWidth() - insets.left - insets.right;
    double height = getHeight() - insets.top - insets.bottom;

    renderer.prepare(width, height);
  }
  
  ////////////////////////////////////////////////////////////////
  // Paint
  ////////////////////////////////////////////////////////////////
  
  public void paint(Graphics g)
  {
    double width  = getWidth();
    double height  = getHeight();
    
    g.setBrush(Theme.widget().getWindowBackground());
    g.fillRect(0.0, 0.0, width - 1.0, height - 1.0);
    
    if (renderer != null)
    {
      // Renderer coordinates start at the inset corner; the translation is undone so the border is
      // drawn in widget coordinates.
      g.translate(insets.left, insets.top);
      
      renderer.paint(g);

      g.translate(- insets.left, - insets.top);
    }
    
    
    g.setBrush(BColor.black);
    g.strokeRect(0.0, 0.0, width - 1.0, height - 1.0);
  }
  
  ////////////////////////////////////////////////////////////////
  // Internal
  ////////////////////////////////////////////////////////////////
  
  private final PreviewRenderer findRenderer()
  {
    BIFile[] files = model.getSelectedFiles();
    // Nothing is previewed for zero or several selected files, or for a directory.
    if (files.length != 1 || files[0] instanceof BIDirectory)
      return null;
    
    // A prefix test: image/png and text/plain match, while application/pdf falls through to the
    // default renderer.
    if (files[0].getMimeType().startsWith("image"))
    {
      imageRenderer.setFile(files[0]);
      return imageRenderer;
    }
    else if (files[0].getMimeType().startsWith("text"))
    {
      textRenderer.setFile(files[0]);
      return textRenderer;
    }
    
    defaultRenderer.setFile(files[0]);
    return defaultRenderer;
  }
  
  ////////////////////////////////////////////////////////////////////////
  // Class
  ////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilePreview.class);

  private static BInsets insets = BInsets.make(2, 2, 2, 2);

  ////////////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////////////

  private FileChooserModel model;

  /**
   * The renderer chosen at the last layout, or null when nothing can be previewed.
   */
  private PreviewRenderer renderer;
  
  private DefaultPreviewRenderer defaultRenderer;
  private ImagePreviewRenderer imageRenderer;
  private TextPreviewRenderer textRenderer;
}
