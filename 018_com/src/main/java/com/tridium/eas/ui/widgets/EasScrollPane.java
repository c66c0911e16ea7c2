/*
 * A JScrollPane whose constructors pass straight to the superclass, plus makeVisible, which
 * scrolls the viewport just far enough to bring a component's bounds into view.
 */
package com.tridium.eas.ui.widgets;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JScrollPane;

public class EasScrollPane
  extends JScrollPane
{
  public EasScrollPane( Component view, int vsbPolicy, int hsbPolicy )
  {
    super( view, vsbPolicy, hsbPolicy );
  }

  public EasScrollPane( Component view )
  {
    super( view );
  }

  public EasScrollPane( int vsbPolicy, int hsbPolicy )
  {
    super( vsbPolicy, hsbPolicy );
  }

  public EasScrollPane()
  {
    super();
  }

  // makeVisible: This routine makes sure comp is reachable by the scrollbars
  public void makeVisible( Component comp )
  {
    Rectangle viewRect = getViewport().getViewRect();
    // getBounds is relative to the component's parent, so these rectangles line up only when comp
    // sits directly in the viewport's view.
    Rectangle compRect = comp.getBounds();

    boolean viewChanged = false;
    // Right and bottom edges are checked before left and top, so a component larger than the view
    // ends up with its top-left corner showing. For example, with the view at x=0 and width 100
    // and the component at x=150 and width 30, x becomes 180-100=80.
    if ( (compRect.x + compRect.width) > (viewRect.x + viewRect.width) )
    {
      viewRect.x = (compRect.x + compRect.width) - viewRect.width;
      viewChanged = true;
    }
    if ( (compRect.y + compRect.height) > (viewRect.y + viewRect.height) )
    {
      viewRect.y = (compRect.y + compRect.height) - viewRect.height;
      viewChanged = true;
    }
    if ( compRect.x < viewRect.x )
    {
      viewRect.x = compRect.x;
      viewChanged = true;
    }
    if ( compRect.y < viewRect.y )
    {
      viewRect.y = compRect.y;
      viewChanged = true;
    }
    if ( viewChanged == true )
      getViewport().setViewPosition( new Point( viewRect.x, viewRect.y ) );
  }
}
