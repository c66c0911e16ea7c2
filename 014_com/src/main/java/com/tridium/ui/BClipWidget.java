/*
 * Shows one content widget through a window smaller than itself. The content keeps its full
 * preferred size but is placed at a negative offset, so the strips given by the clip insets lie
 * outside this widget's bounds. Both preferred size and layout start from the content's preferred
 * size. Content defaults to a BNullWidget, so a new instance has a child to lay out.
 */
package com.tridium.ui;

import javax.baja.gx.BInsets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;

/**
 * Clip a widget's bounds but still retain the appearance of the full contents.
 */
public class BClipWidget
    extends BWidget
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>content</code> property.
   */
  public static final Property content = newProperty(0, new BNullWidget(), null);

  public BWidget getContent()
  {
    return (BWidget)get(content);
  }

  public void setContent(BWidget v)
  {
    set(content, v, null);
  }

  /**
   * Slot for the <code>clip</code> property.
   */
  public static final Property clip = newProperty(0, BInsets.DEFAULT, null);

  public BInsets getClip()
  {
    return (BInsets)get(clip);
  }

  public void setClip(BInsets v)
  {
    set(clip, v, null);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /**
   * Returns the Type for this object.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BClipWidget.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  public BClipWidget()
  {
  }
  
  public BClipWidget(BWidget widget, double clipLeft, double clipTop, double clipRight, double clipBottom)
  {
    setContent(widget);
    setClip(BInsets.make(clipLeft, clipTop, clipRight, clipBottom));
  }
  
  public BClipWidget(BWidget widget, BInsets clip)
  {
    setContent(widget);
    setClip(clip);
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  /**
   * The preferred size is the content's preferred size minus the clip insets.
   */
  public void computePreferredSize()
  {
    BWidget content = this.getContent();
    content.computePreferredSize();
    BInsets clip = this.getClip();
    // Subtracts opposite insets on each axis. For example, content of 100×50 with clip left 10,
    // right 5, top 2 and bottom 3 gives 85×45. Insets larger than the content give a negative
    // size, which is passed on unchanged.
    setPreferredSize(
      content.getPreferredWidth() - clip.left - clip.right,
      content.getPreferredHeight() - clip.top - clip.bottom);
  }
  
  public void doLayout(BWidget[] children)
  {
    BWidget content = this.getContent();
    // The content's preferred size is recomputed here, so the bounds match the current content
    // even if computePreferredSize was not called first.
    content.computePreferredSize();
    BInsets clip = this.getClip();
    double width = content.getPreferredWidth();
    double height = content.getPreferredHeight();
    // In the example above the content sits at (-10, -2) with size 100×50. Its first 10 columns
    // and 2 rows lie above and left of this widget, and its last 5 columns and 3 rows run past an
    // 85×45 bounds.
    this.getContent().setBounds(-clip.left, -clip.top, width, height);
  }  
}
