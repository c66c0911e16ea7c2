package javax.baja.ui.transfer;

import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;

/**
 * DragRenderer paints what follows the mouse during a drag. The
 * rectangle is relative to the mouse position.
 */
public interface DragRenderer
{
  /**
   * Get the bounds of the drag effect, relative to the mouse.
   */
  public RectGeom getDragEffectRectGeom();

  /**
   * Paint the drag effect, the origin being the top left of its bounds.
   */
  public void paintDragEffect(Graphics g);
}
