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
class PartitionConfigPanelGroupTree extends GroupTree
{
   /**
    * The panel is kept in a field, but the press handler below does not read it.
    */
   private final PartitionConfigPanel partitionPanel;

   PartitionConfigPanelGroupTree(final PartitionConfigPanel panel, final ResourceManager resourceManager)
   {
      // The resource manager goes to GroupTree; this class keeps only the panel.
      super(resourceManager);
      this.partitionPanel = panel;
   }

   /**
    * A right click selects the row under the pointer so later actions apply to it; with Control
    * held the path is added to the existing selection instead of replacing it.
    */
   public void mousePressed(MouseEvent ev)
   {
      boolean rightClick = false;
      // A bitmask test, so a right press still counts when Shift or Control is down as well.
      int mod = ev.getModifiers();
      if ((mod & InputEvent.BUTTON3_MASK) != 0)
         rightClick = true;

      boolean ctrlPressed = ev.isControlDown();

      // The result is null when the point is not over a row, and the method then returns without
      // changing the selection.
      TreePath path = getPathForLocation(ev.getX(), ev.getY());

      if (path == null)
         return;

      // Presses of any other button leave the selection as it is in this method.
      if (rightClick)
      {
         if (ctrlPressed)
         {
            this.addSelectionPath(path);
         }
         else
         {
            this.setSelectionPath(path);
         }
      }
   }

}
