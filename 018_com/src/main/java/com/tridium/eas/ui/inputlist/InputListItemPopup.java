/*
 * Builds the right-click menu for one row of the input list and carries out its commands. The list
 * first calls arm with the clicked tree path. arm records the target row and optional item, then
 * enables each entry from the report's clipboard and the input's state. processCommand then passes
 * the chosen entry's id to a private action, which changes the list model or the input and then
 * revalidates or repaints the list. The normalization check reaches the data point service through
 * the enclosing application, found once by walking up the component tree.
 */
package com.tridium.eas.ui.inputlist;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.reports.EasReport;
import com.tridium.eas.ui.reports.InputItemSet;
import com.tridium.eas.ui.reports.ReportInput;
import com.tridium.eas.ui.reports.ReportInputItem;
import com.tridium.eas.ui.reports.SiteDataPoint;
import com.tridium.eas.ui.widgets.EasPopupMenu;

import java.awt.Component;

import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.util.Lexicon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class InputListItemPopup extends EasPopupMenu
{
  /**
   * Command ids given to each entry built here and switched on in processCommand.
   */
  private static final int REMOVE = 0;
  private static final int PASTE = 1;
  private static final int DISAGGREGATE = 2;
  private static final int REAGGREGATE = 3;
  private static final int CONFIGURE = 4;
  private static final int PASTE_NORMALIZER = 5;
  private static final int REMOVE_NORMALIZER = 6;

  private EasApplication easApplication = null;
  
  private InputList il;
  private InputListItem item;
  /**
   * Item under the click when the path names one, or null for the header row; remove uses this to
   * choose between dropping one item and dropping the whole input.
   */
  private ReportInputItem subItem;

  private EasPopupMenuItem pasteItem;
  private EasPopupMenuItem pasteNormalizer;
  private EasPopupMenuItem removeNormalizer;
  /**
   * Both stay null unless the report allows aggregation and disaggregation, which is why arm
   * checks disaggItem before use.
   */
  private EasPopupMenuItem disaggItem;
  private EasPopupMenuItem reaggItem;

  public InputListItemPopup(InputList il)
  {
    this.il = il;

    Lexicon lex = BEasApplet.lex;

    // Remove
    add(new EasPopupMenuItem(lex.getText("Remove"), REMOVE, null));

    // Paste
    pasteItem = new EasPopupMenuItem(lex.getText("Paste"), PASTE, null);
    add(pasteItem);

    // Paste As Normalizer
    addSeparator();
    pasteNormalizer = new EasPopupMenuItem(lex.getText("pasteAsNormalizer"), PASTE_NORMALIZER, null);
    add(pasteNormalizer);

    // Remove Normalizer
    removeNormalizer = new EasPopupMenuItem(lex.getText("removeNormalizer"), REMOVE_NORMALIZER, null);
    add(removeNormalizer);

    // Disaggregate/Reaggregate
    EasReport report = il.getReport();
    if (report.allowAggregation() && report.allowDisaggregation())
    {
      addSeparator();
      disaggItem = new EasPopupMenuItem(lex.getText("Disaggregate"), DISAGGREGATE, null);
      add(disaggItem);

      reaggItem = new EasPopupMenuItem(lex.getText("Reaggregate"), REAGGREGATE, null);
      add(reaggItem);
    }

    // Configure
    addSeparator();
    add(new EasPopupMenuItem(lex.getText("Configure"), CONFIGURE, null));
  }

  public void arm(Object[] path)
  {
    EasReport report = il.getReport();

    // The first path element is the input; a second one, if present, is one of its items, matching
    // the paths InputListItem puts in the selection model.
    ReportInput input = (ReportInput) path[0];
    this.item = il.getItemForInput(input);
    this.subItem = (path.length > 1) ? (ReportInputItem)path[1] : null;

    Object clipboard = report.getClipboard();
    // Paste is offered only on a header row, only in a report that allows aggregation, and only
    // when the clipboard holds an item set.
    pasteItem.setEnabled(report.allowAggregation() && path.length == 1 &&
                         clipboard instanceof InputItemSet);

    // The cast to InputItemSet is reached only after the instanceof test passes, because && stops
    // at the first false operand.
    pasteNormalizer.setEnabled((path.length == 1) && (clipboard instanceof InputItemSet) && supportsDataPointNormalization((InputItemSet)clipboard, input));
    removeNormalizer.setEnabled(input.hasNormalizingPoint());

    if (disaggItem != null)
    {
      // Disaggregation needs more than one item to split; reaggregation is offered only for inputs
      // that are already split.
      disaggItem.setEnabled(!input.isDisaggregated() && input.getInputItemCount()>1);
      reaggItem.setEnabled(input.isDisaggregated());
    }
  }
  
  private EasApplication getParentApplication()
  {
    if ( easApplication != null ) {
      return easApplication;
    }
    else
    {
      Component current = this.il;
      
      // Climbs from the list through its parents until it finds an EasApplication; the list must
      // sit inside one whenever a normalization check runs.
      while ( !(current instanceof EasApplication) ) {
         current = current.getParent();
      }
      easApplication = (EasApplication)current;
      return easApplication;
    }
  }
  
  /**
   * Returns <code>true</code> if <code>itemSet</code>, consisting of
   * a single {@link SiteDataPoint} item, targeted for insertion into
   * <code>input</code> could be used as a normalizing point for 
   * <code>input</code>. I.e., if the data point is not multi-state,
   * and <code>input</code> has at least one child that is not a data
   * point, or has a child data point that is not multi-state.
   *  
   * @param itemSet   the candidate set of inputs items
   * @param input     the input to normalize
   * @return          whether <code>itemSet</code> could be used as a
   *                  normalizing point for <code>input</code>.
   */
  private boolean supportsDataPointNormalization(InputItemSet itemSet, ReportInput input)
  {
    boolean supported = false;
    
    // Only a single clipboard item can act as normalizer, and only an item of type 1, which is
    // then cast to SiteDataPoint.
    if ( itemSet != null && itemSet.getInputItemCount() == 1 )
    {
      ReportInputItem candidateInputItem = itemSet.getInputItems()[0];
      if ( candidateInputItem.getType() == 1 ) 
      {
        SiteDataPoint candidateSiteDataPoint = (SiteDataPoint)candidateInputItem;
        DataPoint normalizer = candidateSiteDataPoint.getDataPoint();
        if ( normalizer != null && 
            !getParentApplication().getSession().getDataPointExec().isMultistate(normalizer.getName()) ) 
        {
          ReportInputItem[] otherInputItems = input.getInputItems();
          // An input with no item array cannot be normalized; an empty array also gives false,
          // because the loop finds nothing.
          if ( otherInputItems == null )
          {
            supported = false;
          }
          else
          {
          
            boolean foundNonMultiStateDataPointInputItem = false;
            // Stops at the first item that is not type 1 or that is a data point that is not
            // multi-state; items without a data point are skipped. For example, [multi-state
            // point, non-point item] gives true, while [multi-state point, multi-state point]
            // gives false.
            for ( int i = 0; i < otherInputItems.length; i++)
            {
              if ( otherInputItems[i].getType() != 1 )
              {
                foundNonMultiStateDataPointInputItem = true;
                break;
              }
              SiteDataPoint otherSiteDataPoint = (SiteDataPoint)otherInputItems[i];
              DataPoint otherDataPoint = otherSiteDataPoint.getDataPoint();
              if ( otherDataPoint != null && 
                  !getParentApplication().getSession().getDataPointExec().isMultistate(otherDataPoint.getName()) )
              {
                foundNonMultiStateDataPointInputItem = true;
                break;
              }
            }
            supported = foundNonMultiStateDataPointInputItem; 
          }
        }
      }
    }
    return supported;
  }

  public void processCommand(int id, Object obj)
  {
    switch(id)
    {
      case REMOVE: remove(); break;
      case PASTE: paste(); break;
      case DISAGGREGATE: disaggregate(); break;
      case REAGGREGATE: reaggregate(); break;
      case CONFIGURE: configure(); break;
      case PASTE_NORMALIZER: pasteNormalizer(); break;
      case REMOVE_NORMALIZER: removeNormalizer(); break;
      default: ;
    }
  }

  public void itemSelected(JMenuItem item)
  {
    // Entries built by this class return here; any other menu item is forwarded to the report
    // together with the armed row.
    if (item instanceof EasPopupMenuItem) return;
    il.getReport().popupItemSelected(item, this.item);
  }

  private void remove()
  {
    // With no sub-item the whole input is removed; otherwise just the item is removed, and the
    // input too if that leaves it empty.
    if (subItem == null)
    {
      il.getModel().removeInput(item.getInput());
    }
    else
    {
      item.removeInputItem(subItem);
      if (item.isEmpty()) il.getModel().removeInput(item.getInput());
    }
    il.revalidate();
    // The selection is cleared because its paths may name the removed input or item.
    il.getSelectionModel().clearSelection();
  }

  private void paste()
  {
    InputItemSet clipboard = (InputItemSet)il.getReport().getClipboard();
    // The model returns false when it refuses the items. The error message then names the
    // clipboard set and adds either the quantity of the input's unit or a unit-incompatibility
    // note.
    if (il.getModel().addItemsToInput(item.getInput(), clipboard)) il.revalidate();
    else
    {
      Lexicon lex = BEasApplet.lex;

      BUnit unit = item.getInput().getUnit();
      StringBuffer buffer = new StringBuffer();
      buffer.append("'");
      buffer.append(clipboard.getName());
      buffer.append("' " + lex.getText("notAddedToReport1") + " ");
      if (unit != null) {
        buffer.append(lex.getText("notAddedToReport2") + " ");
        
        String quantName;
        // A unit with no known quantity adds an empty name, leaving only the period.
        if (UnitDatabase.getDefault().getQuantity(unit) != null)
             {
              quantName =  UnitDatabase.getDefault().getQuantity(unit).getName();
             } else
        {quantName="";}
        buffer.append(quantName + ".");
      }
      else
      {
        buffer.append(lex.getText("unitNotCompatible"));
      }
      JOptionPane.showMessageDialog(this, buffer,
        lex.getText("notAdded"), JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * Replaces the currently assigned normalizing point with the
   * data point that was selected as the target of a "Paste as
   * Normalizing Point" menu action, and causes the input list
   * to be repainted.
   */
  private void pasteNormalizer()
  {
    InputItemSet clipboard = (InputItemSet)il.getReport().getClipboard();
    
    if ( clipboard == null || clipboard.getInputItemCount() != 1 )
    {
      // should have been prevented by menu, but let's be safe
      return;
    }
    ReportInputItem candidateInputItem = clipboard.getInputItems()[0];
    if ( candidateInputItem.getType() != 1 ) {
      // should have been prevented by menu, but let's be safe
      return;
    }
    SiteDataPoint candidateSiteDataPoint = (SiteDataPoint)candidateInputItem;
    DataPoint normalizingDataPoint = candidateSiteDataPoint.getDataPoint();
    // Replaces any earlier normalizing point. A repaint is enough because InputListItem draws the
    // normalized background and the "* " prefix from hasNormalizingPoint, and its preferred size
    // does not depend on them.
    this.item.getInput().setNormalizingPoint(normalizingDataPoint);
    this.il.repaint();
  }
  
  /** 
   * Unassigns the currently assigned normalizing point and causes the
   * input list to be repainted. 
   */
  private void removeNormalizer()
  {
    this.item.getInput().setNormalizingPoint(null);
    this.il.repaint();
  }

  private void disaggregate()
  {
    il.disaggregate(item.getInput());
  }

  private void reaggregate()
  {
    il.reaggregate(item.getInput());
  }

  private void configure()
  {
    // Opens the same configuration as a double click on the row header.
    il.configureItem(item);
  }
}
