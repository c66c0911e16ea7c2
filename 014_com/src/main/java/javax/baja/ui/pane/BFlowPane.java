/*
 * Lays out visible child widgets left to right in rows, wrapping when the next child's preferred
 * width plus hgap would pass the pane width. Preferred size assumes one row, while doLayout wraps
 * against the actual width. Rows follow the align property and are separated by vgap, and children
 * in a row are vertically centred on its tallest child.
 */
package javax.baja.ui.pane;

import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;

/**
 * BFlowPane lays children out in a flowing manner. The
 * children of BFlowPane can vary in size.
 */
public class BFlowPane
  extends BPane
{

/*-
  BFlowPane
  {
    align BHalign default {@link javax.baja.ui.enums.BHalign#left left}
    hgap int default 4
    vgap int default 4
  }
-*/

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Property align = newProperty(0, BHalign.left, null);
  public static final Property hgap = newProperty(0, 4, null);
  public static final Property vgap = newProperty(0, 4, null);

  public static final Type TYPE = Sys.loadType(BFlowPane.class);
  private static final BIcon icon = BIcon.std("widgets/flowPane.png");

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public BHalign getAlign() { return (BHalign)get(align); }
  public void setAlign(BHalign v) { set(align, v, null); }

  public int getHgap() { return getInt(hgap); }
  public void setHgap(int v) { setInt(hgap, v, null); }

  public int getVgap() { return getInt(vgap); }
  public void setVgap(int v) { setInt(vgap, v, null); }

////////////////////////////////////////////////////////////////
// Construct
////////////////////////////////////////////////////////////////

  public BFlowPane()
  {
  }

  /**
   * The gaps keep their default of 4.
   */
  public BFlowPane(BHalign align)
  {
    setAlign(align);  
  }
  
  public BFlowPane(BHalign align, int hgap, int vgap)
  {
    setAlign(align);
    setHgap(hgap);
    setVgap(vgap);
  }

////////////////////////////////////////////////////////////////
// BWidget
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Reports a single-row size: visible widths summed, with an hgap before each visible child past
   * index 0, and the tallest height; e.g. widths 40 and 30 with hgap 4 give 74 by the taller
   * height.
   */
  public void computePreferredSize()
  {
    double width = 0;
    double height = 0;
    BWidget[] kids = getChildWidgets();
    if (kids != null)
    {
      double hgapLen = getHgap();
      
      for (int i=0; i<kids.length; ++i)
      {
        BWidget kid = kids[i];
        if (!kid.isVisible()) continue;
        
        kid.computePreferredSize();
        
        if (i > 0) width += hgapLen;
        width += kid.getPreferredWidth();
        height = Math.max(height, kid.getPreferredHeight());
      }
    }
    setPreferredSize( width, height );
  }

  /**
   * Walks kids row by row: i is the first index of the current row and k the last visible child
   * that fit into pw.
   */
  public void doLayout(BWidget[] kids)
  {
    if( kids == null )
      return;
    final double pw = getWidth();
    final double ph = getHeight();
    double colMax, rowMax;
    double x = 0.0, y = 0.0;
    final BHalign leftJ = getAlign();

    final double hgap = getHgap();
    final double vgap = getVgap();

    int i = 0, j;
    while( i < kids.length )
    {
      int k = -1;
      colMax = 0;
      rowMax = 0;
      boolean addSpace = false;
      
      // fill the row with as many visible kids as fit into the width
      for( j = i; j < kids.length; j++ )
      {
        if( kids[j].isVisible() == false )
          continue;
        kids[j].computePreferredSize();
        double tempColMax = kids[j].getPreferredWidth();
        
        // The gap counts only before the second and later accepted children of a row.
        if (addSpace) 
        {
          tempColMax += hgap;
        }
        
        // With pw 100, hgap 4 and widths 40, 40, 30, colMax grows to 40 then 84; the third needs
        // 34, and 118 exceeds 100, so the row ends at k = 1.
        if( (tempColMax + colMax) <= (pw) )
        {
          colMax += tempColMax;
          k = j;
          rowMax = Math.max( rowMax, kids[j].getPreferredHeight() );
          addSpace = true;
        }
        else
          break;

      }

      // Nothing fit, because the first visible child is wider than the pane or none remain
      // visible, so the remaining children are not positioned.
      if (k < i)
      {
        return;
      }
      else
      {
        if( leftJ == BHalign.left )
        {
          x = 0;
        }
        else if (leftJ == BHalign.right)
        {
          // colMax includes the gaps, so in the example above right alignment starts at 16, and
          // centre (any value other than left or right) starts at 8.
          x = (pw-colMax);
        }
        else //center
        {
          x = (pw-colMax)/2;
        }
        
        for( int l = i; l <= k; l++ ) { //col loop
          if( kids[l].isVisible() == false )
            continue;
          
          double kidY = y + ((rowMax - kids[l].getPreferredHeight()) / 2);
          kids[l].setBounds( x, kidY, kids[l].getPreferredWidth(), kids[l].getPreferredHeight() );
          x += kids[l].getPreferredWidth() + hgap;
        }

        y += rowMax + vgap;
        // Invisible children after k are rescanned and skipped in the next row.
        i = k + 1;
      }
    }
  }

  /**
   * Get the BIcon which should be used to represent this
   * Object in the GUI.
   */
  public BIcon getIcon() { return icon; }
}
