/*
 * Modal dialog that centers itself over a given component and stays within the screen. setVisible
 * routes to show and hide, so every path positions the dialog and limits the enclosing
 * EasApplication's input to it on show. On hide it turns input back on and invalidates the parent.
 * Both lookup helpers find an ancestor by walking up getParent.
 */
package com.tridium.eas.ui.widgets;

import com.tridium.eas.ui.EasApplication;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.JDialog;

/*****************************************************************************************
 * The General Bdialog class used for all dialogs in the Neptune UI. This class
 * is modal.
 *****************************************************************************************/
public class EasDialog
   extends JDialog
{
   /*************************************************************************************
    * Constructor.
    *************************************************************************************/
   protected EasDialog(Frame frame)
   {
      // The frame serves both as owner and as the component to center over.
      this(frame, frame);
   }

   /*************************************************************************************
    * Constructor.
    *************************************************************************************/
   protected EasDialog(Frame parent, Component parentComponent)
   {
      // The true flag makes the dialog modal.
      super(parent, true);
      this.parent = parentComponent;
   }

   /*************************************************************************************
    * Set visible.
    *************************************************************************************/
   public void setVisible(boolean val)
   {
      // Routing through show and hide keeps the positioning and input handling on both paths.
      if (val)
      {
         show();
      }
      else
      {
         hide();
      }
   }

   /*************************************************************************************
    * Center the dialog over the parent component in absolute screen coordinates,
    * keeping it within the screen bounds, and restrict input to the dialog.
    *************************************************************************************/
   public void show()
   {
      // pack runs first so the preferred size used below matches the laid-out contents.
      pack();

      // getLocationOnScreen needs the parent component to be showing.
      Point parentLoc = parent.getLocationOnScreen();
      Point dialogCenter = new Point(parentLoc.x + parent.getSize().width / 2,
                                     parentLoc.y + parent.getSize().height / 2);

      int width = getPreferredSize().width;
      int height = getPreferredSize().height;
      int left = dialogCenter.x - width / 2;
      int top = dialogCenter.y - height / 2;

      Toolkit kit = Toolkit.getDefaultToolkit();
      // Clamping keeps the dialog on screen: on a screen 1280 wide, a center at x 1200 with width
      // 300 gives left 1050, and since 1050 + 300 > 1280 it moves to 980; a center at x 100 with
      // width 400 gives -100, which becomes 0.
      if (left < 0)
      {
         left = 0;
      }
      else if (left + width > kit.getScreenSize().width)
      {
         left = kit.getScreenSize().width - width;
      }
      if (top < 0)
      {
         top = 0;
      }
      else if (top + height > kit.getScreenSize().height)
      {
         top = kit.getScreenSize().height - height;
      }

      setLocation(left, top);

      // Input is restricted before super.show because a modal show does not return until the
      // dialog is hidden.
      getParentApplication(parent).restrictInputToComponent(this);
      super.show();
   }

   /*************************************************************************************
    * Hide the dialog, and make sure the dialog's parent's re-layout.
    *************************************************************************************/
   public void hide()
   {
      // Input is enabled again before the dialog goes away, undoing the restriction made in show.
      getParentApplication(parent).setInputEnabled(true);
      super.hide();

      // Force the parent to lay out again.
      parent.invalidate();
   }

   protected static Frame getParentFrame(Component c)
   {
      Component checkComp = c;
      // Walks up through the parents until a Frame is reached, so c must have a Frame among its
      // ancestors.
      while (!(checkComp instanceof Frame))
      {
         checkComp = checkComp.getParent();
      }
      return (Frame)checkComp;
   }

   protected static EasApplication getParentApplication(Component c)
   {
      Component checkComp = c;
      // Same walk as getParentFrame, stopping at the enclosing EasApplication, which must exist
      // above c.
      while (!(checkComp instanceof EasApplication))
      {
         checkComp = checkComp.getParent();
      }
      return (EasApplication)checkComp;
   }

   /*************************************************************************************
    * The parent component.
    *************************************************************************************/
   protected Component parent = null;
}
