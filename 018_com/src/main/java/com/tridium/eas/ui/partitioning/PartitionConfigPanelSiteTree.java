package com.tridium.eas.ui.partitioning;

import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.dbconfig.GroupTree;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

/**
 * Group tree of the partition panel that selects the path under a
 * right click, adding it to the selection when Control is held.
 */
class PartitionConfigPanelSiteTree extends GroupTree
{
   private final PartitionConfigPanel partitionPanel;

   /**
    * Only the panel is stored; the resource manager is handed to GroupTree.
    */
   PartitionConfigPanelSiteTree(final PartitionConfigPanel panel, final ResourceManager resourceManager)
   {
      super(resourceManager);
      this.partitionPanel = panel;
   }

   /**
    * Only a right click changes the selection here; Control adds the path and no modifier replaces
    * the selection. A click outside any row does nothing.
    */
   public void mousePressed(MouseEvent ev)
   {
      boolean rightClick = false;
      int mod = ev.getModifiers();
      // Bitmask test on the modifiers, so the right button counts as pressed even when combined
      // with other modifiers.
      if ((mod & InputEvent.BUTTON3_MASK) != 0)
         rightClick = true;

      // Control is read from the same press event, so it reflects the key state at the moment of
      // the click.
      boolean ctrlPressed = ev.isControlDown();

      // A null path means the point is over no row, and the early return keeps the current
      // selection.
      TreePath path = getPathForLocation(ev.getX(), ev.getY());

      if (path == null)
         return;

      if (rightClick)
      {
         if (ctrlPressed)
         {
            // addSelectionPath keeps the earlier paths, so Control with a right click builds a
            // multi-selection for the next action.
            this.addSelectionPath(path);
         }
         else
         {
            this.setSelectionPath(path);
         }
      }
   }

}
