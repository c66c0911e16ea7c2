/*
 * Appends every item of an InputItemSet to a report input, then notifies listeners once if at
 * least one item was added.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.ui.inputlist.InputListModel;
import com.tridium.eas.ui.reports.InputItemSet;
import com.tridium.eas.ui.reports.ReportInput;
import com.tridium.eas.ui.reports.ReportInputItem;

import javax.baja.util.Lexicon;

public class CostInputListModel
  extends InputListModel
{
  public CostInputListModel(Lexicon lex)
  {
    super(lex);
  }

  public boolean addItemsToInput(ReportInput report, InputItemSet inputItemSet)
  {
    // Stays false for an empty item set, so no change notification is sent and false is returned.
    boolean success = false;
    ReportInputItem[] reportInputItems = inputItemSet.getInputItems();
    for (int i=0; i<reportInputItems.length; i++)
    {
      report.addInputItem(reportInputItems[i]);
      success = true;
    }
    if (success) this.notifyInputHasChanged(report);
    return success;
  }
}
