package javax.baja.gx;

/**
 * Graphics is the drawing context every widget paints through:
 * the current brush, pen, font, transform and clip, and the
 * operations that stroke and fill shapes, draw text and images.
 * The environment supplies the implementation (AWT, SVG, PDF ...).
 */
public interface Graphics
{

////////////////////////////////////////////////////////////////
// Context
////////////////////////////////////////////////////////////////

  /** Turn anti-aliasing of shapes on or off, where supported. */
  public void useAntiAliasing(boolean useAntiAliasing);

  public BBrush getBrush();
  /**
   * Stays in force for every later fill and stroke until it is set again or a pop restores the
   * pushed brush.
   */
  public void setBrush(BBrush brush);
  /** Same as setBrush(color.toBrush()). */
  public void setBrush(BColor color);

  public BPen getPen();
  public void setPen(BPen pen);

  public BFont getFont();
  public void setFont(BFont font);

  /** Apply a transform on top of the current one. */
  public void transform(BTransform transform);
  /** Move the origin. */
  public void translate(double x, double y);

////////////////////////////////////////////////////////////////
// Clip
////////////////////////////////////////////////////////////////

  public IGeom getClip();
  /**
   * Clip only intersects, so the clip can only shrink. To clip one piece of painting, push before
   * clip and pop after to get the wider clip back.
   */
  public IRectGeom getClipBounds();
  /** Intersect the clip with geom. */
  public void clip(IGeom geom);
  /** Intersect the clip with a rectangle. */
  public void clip(double x, double y, double w, double h);

////////////////////////////////////////////////////////////////
// Drawing
////////////////////////////////////////////////////////////////

  /** Outline geom with the current brush and pen. */
  public void stroke(IGeom geom);
  /** Fill geom with the current brush. */
  public void fill(IGeom geom);

  public void strokeLine(double x1, double y1, double x2, double y2);
  public void strokeRect(double x, double y, double w, double h);
  public void fillRect(double x, double y, double w, double h);

  /** Draw text left aligned at x with its baseline at y. */
  public void drawString(String text, double x, double y);
  /**
   * Draws len chars of data starting at index off, placed like drawString(String).
   */
  public void drawString(char[] data, int off, int len, double x, double y);

  /** Draw an image with its top left corner at x, y. */
  public void drawImage(BImage image, double x, double y);

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  /** Save the context (brush, pen, font, transform, clip). */
  public void push();
  /** Restore the context saved by the matching push. */
  public void pop();
  /** Release the context. */
  public void dispose();
}
