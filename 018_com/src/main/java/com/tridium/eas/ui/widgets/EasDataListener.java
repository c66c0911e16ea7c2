/*
 * Declares four callbacks, each taking a DataEditedEvent, that an implementer receives for
 * changed, inserted and removed data.
 */
package com.tridium.eas.ui.widgets;

/*****************************************************************************************
 * Listen for data changes in the db.
 *****************************************************************************************/
public interface EasDataListener
{
  public void dataChanged(DataEditedEvent event);
  public void dataInserted(DataEditedEvent event);
  public void dataToBeRemoved(DataEditedEvent event);
  public void dataRemoved(DataEditedEvent event);
}
