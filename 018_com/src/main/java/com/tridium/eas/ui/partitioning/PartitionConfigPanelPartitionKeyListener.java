package com.tridium.eas.ui.partitioning;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Key listener of the partition panel: Insert creates a partition,
 * Delete or Backspace deletes the single selected partition.
**/
class PartitionConfigPanelPartitionKeyListener extends KeyAdapter
{

   private final PartitionConfigPanel partitionPanel;

   PartitionConfigPanelPartitionKeyListener ( final PartitionConfigPanel partitionPanel )
   {
      this.partitionPanel = partitionPanel;
   }

   /**
    * Delete acts only when exactly one partition is selected; with several or none selected the
    * key is ignored.
    */
   public void keyPressed ( final KeyEvent ev )
   {
      // Insert creates a partition whatever the current selection is.
      if (ev.getKeyCode() == KeyEvent.VK_INSERT)
      {
         partitionPanel.createPartition();
      }
      else if (ev.getKeyCode() == KeyEvent.VK_DELETE || ev.getKeyCode() == KeyEvent.VK_BACK_SPACE)
      {
         // A null array is treated like an empty selection, so nothing is deleted.
         final int[] selectedIndices = partitionPanel.partitions.getSelectedIndices();
         if (selectedIndices != null && selectedIndices.length == 1)
         {
            // No index is passed; the guard above makes sure exactly one partition is selected
            // here.
            partitionPanel.deletePartition();
         }
      }
   }
}
