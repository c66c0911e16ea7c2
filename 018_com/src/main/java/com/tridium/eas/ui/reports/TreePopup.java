/*
 * Context menu for report filter tree nodes, with commands to add to the report and to copy. arm
 * must be called with the clicked node first, because both commands build their InputItemSet from
 * that node through the tree model. Adding either creates a new report input or, for a
 * single-input report that already has one, merges the items into the existing input after a unit
 * compatibility check.
 */
package com.tridium.eas.ui.reports;

import com.tridium.eas.ui.inputlist.InputList;
import com.tridium.eas.ui.widgets.EasPopupMenu;
import com.tridium.eas.ui.widgets.FilterTreeNode;

import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.util.Lexicon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class TreePopup
    extends EasPopupMenu
{
  public TreePopup(EasReport report,
                   ReportFilterTree tree,
                   Lexicon lex)
  {
    this.report = report;
    this.tree = tree;
    this.lex = lex;

    add(toReportItem = new EasPopupMenuItem(this.lex.getText("addToReport"), ADD_TO_REPORT, null));
    add(new EasPopupMenuItem(this.lex.getText("copy"), COPY, null));
  }

  public void arm(FilterTreeNode target)
  {
    this.target = target;
  }

  private static final int ADD_TO_REPORT = 0;
  private static final int COPY = 1;

  protected void processCommand(int cmd, Object newValue)
  {
    switch (cmd)
    {
      case ADD_TO_REPORT:
        addToReport();
        break;
      case COPY:
        copy();
        break;
    }
  }

  /**
   * A set holding more than one item is named after the node text; with zero or one item the name
   * stays null, and a null item array counts as zero.
   */
  private InputItemSet getItemSet()
  {
    ReportInputItem[] sdps =
        ((ReportFilterTreeModel)tree.getModel()).getInputItems(target);
    int ports = sdps == null ? 0 : sdps.length;
    String name = null;
    if (ports > 1)
      name = target.getNodeText();
    return new InputItemSet(name, sdps);
  }

  private void addToReport()
  {
    InputList list = report.getInputList();
    int inputs = list.getItemCount();
    InputItemSet inputSet = getItemSet();
    // A new input is added only when it would contain items.
    if (report.allowMultipleInputs() || (inputs == 0))
    {
      if (inputSet.getInputItemCount() > 0)
        report.addInputItemSet(inputSet, true);
    }
    else
    {
      // Check units
      ReportInput oldInput = list.getItem(0).getInput();
      // Merging fails when the new items' units do not match the existing input. The dialog then
      // names the set and either the quantity of the old unit, empty if the unit database has
      // none, or a generic incompatibility message when the old input has no unit.
      boolean isValid = list.getModel().addItemsToInput(oldInput, inputSet);
      if (!isValid)
      {
        BUnit oldUnit = oldInput.getUnit();
        StringBuffer b = new StringBuffer();
        b.append("'");
        b.append(inputSet.getName());
        b.append("' " + lex.getText("badUnits") + "\n");
        if (oldUnit != null)
        {
          b.append(lex.getText("cannotConvert") + " ");
          String qName = null;
          if(UnitDatabase.getDefault().getQuantity(oldUnit) != null)
            qName = UnitDatabase.getDefault().getQuantity(oldUnit).getName();
          else
            qName = "";
          b.append(qName + ".");
        }
        else
          b.append(lex.getText("unitNotCompatible"));

        JOptionPane.showMessageDialog(this, b, lex.getText("notAdded"), JOptionPane.ERROR_MESSAGE);
      }
      else
        list.revalidate();
    }
  }

  /**
   * An empty selection clears the clipboard rather than leaving the previous contents in place.
   */
  private void copy()
  {
    InputItemSet inputSet = getItemSet();
    if (inputSet.getInputItemCount() > 0)
      report.setClipboard(inputSet);
    else
      report.clearClipboard();
  }

  private EasReport report;
  private ReportFilterTree tree;
  private FilterTreeNode target;
  private JMenuItem toReportItem;
  private Lexicon lex;
}
