/*
 * Context menu for a multi-row selection in an input list, offering remove, configure,
 * paste-as-normalizer and remove-normalizer on the selected report inputs. arm must run first: it
 * stores the selected tree paths, enables each menu item from the selection and the report
 * clipboard, and records the flags later handed to the configure step. processCommand routes each
 * command code to a private action that walks the stored paths, taking component 0 of each path as
 * its report input. The data point checks use the session of the nearest enclosing application
 * component, found by walking up from the input list and then cached.
 */
package com.tridium.eas.ui.inputlist;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.reports.EasReport;
import com.tridium.eas.ui.reports.InputItemSet;
import com.tridium.eas.ui.reports.ReportInput;
import com.tridium.eas.ui.reports.ReportInputItem;
import com.tridium.eas.ui.reports.SiteDataPoint;
import com.tridium.eas.ui.widgets.EasPopupMenu;

import java.awt.Component;
import java.util.HashSet;

import javax.baja.util.Lexicon;
import javax.swing.JMenuItem;
import javax.swing.tree.TreePath;

/**
* This class defines the popup menu used to trigger actions
* on multiple items.
*/
public class MultipleItemPopup extends EasPopupMenu
{
   /**
    * Command codes given to the menu items in the constructor and matched again in processCommand,
    * so each value must stay distinct.
    */
   private static final int REMOVE = 0;
   private static final int CONFIGURE = 1;
   private static final int PASTE_NORMALIZER = 2;
   private static final int REMOVE_NORMALIZER = 3;

   /**
    * Cached by getParentApplication after its first walk up the parent chain.
    */
   private EasApplication easApplication = null;

   /**
    * Set in arm and passed on by configure, so they reflect the selection as of the last arm call.
    */
   private boolean allowUnitConfig = false;
   private boolean allowDpNormalizer = false;

   private InputList il;
   private InputListItem item;
   /**
    * Selection stored by arm; every action reads it, so it is null until arm has run.
    */
   private TreePath [] paths = null;

   private EasPopupMenuItem configureItem;   
   private EasPopupMenuItem pasteNormalizer;
   private EasPopupMenuItem removeNormalizer;   
   
   public MultipleItemPopup(InputList il)
   {
      this.il = il;
      Lexicon lex = BEasApplet.lex;
      add(new EasPopupMenuItem(lex.getText("Remove"), REMOVE, null));
      add(configureItem = new EasPopupMenuItem(lex.getText("Configure"), CONFIGURE, null));
      addSeparator();
      add(pasteNormalizer = new EasPopupMenuItem(lex.getText("pasteAsNormalizer"), PASTE_NORMALIZER, null));
      add(removeNormalizer = new EasPopupMenuItem(lex.getText("removeNormalizer"), REMOVE_NORMALIZER, null));
   }
   
   public void arm(TreePath [] paths)
   {  
      EasReport report = il.getReport();
      this.paths = paths;
      Object clipboard = report.getClipboard();
      // Paste starts enabled only when the clipboard holds an item set; the checks below can only
      // turn it off.
      boolean isSet = clipboard instanceof InputItemSet;
      boolean normalizingPoint = false;

      // if they're all inputs, then they can be configured.
      configureItem.setEnabled(true);
      allowUnitConfig = true;
      allowDpNormalizer = true;
      // Any path from index 1 on whose last component is not a ReportInput, such as a child item
      // row, disables configuring and pasting.
      for (int i=1; i<paths.length; ++i)
      {
         Object input = paths[i].getLastPathComponent();
         if (!(input instanceof ReportInput))   
         {
            configureItem.setEnabled(false);
            allowUnitConfig = false;
            allowDpNormalizer = false;
            isSet = false;
            break;
         }         
      }      

      // Are any incompatible?
      if (configureItem.isEnabled())
      {
         // Component 0 of each path is its report input; the first one is the reference for the
         // compatibility test.
         ReportInput input = (ReportInput)paths[0].getPathComponent(0);
         normalizingPoint = normalizingPoint || input.hasNormalizingPoint();    
         
         if(isSet)  isSet = isSet && supportsDataPointNormalization((InputItemSet) clipboard,input);
         if(allowDpNormalizer) allowDpNormalizer = allowDpNormalizer && supportsDataPointNormalization(input);

         for (int i=1; i<paths.length; ++i)
         {
            ReportInput next = (ReportInput)paths[i].getPathComponent(0);
            // One incompatible pair turns off unit configuration, while normalizer support is
            // judged per input; e.g. with inputs A, B and C where C is incompatible with A but all
            // support normalization, Configure stays enabled through allowDpNormalizer.
            if (!input.isCompatible(next))
               allowUnitConfig = false;
            normalizingPoint = normalizingPoint || next.hasNormalizingPoint();
            if(isSet) isSet = isSet && supportsDataPointNormalization((InputItemSet) clipboard,next);
            if(allowDpNormalizer) allowDpNormalizer = allowDpNormalizer && supportsDataPointNormalization(next);
         }         

         configureItem.setEnabled(allowUnitConfig || allowDpNormalizer);
      }
      
      pasteNormalizer.setEnabled(isSet);
      // Enabled when at least one selected input has a normalizing point, which is only computed
      // when every path passed the input check.
      removeNormalizer.setEnabled(normalizingPoint);
   }
   
   private EasApplication getParentApplication()
   {
      if (easApplication != null)
         return easApplication;

      // Walks up the parent chain from the input list until an EasApplication is found, then
      // caches it.
      Component c = il;
      while (true)
      {
         if (c instanceof EasApplication)
         {
            easApplication = (EasApplication)c;
            return easApplication;
         }
         c = c.getParent();
      }
   }     
   
   // One and only one datapoint that is not multistate
   private boolean supportsDataPointNormalization(InputItemSet set, ReportInput input)
   {
      // Pasting needs exactly one clipboard item of type 1, read as a SiteDataPoint whose data
      // point is not multistate, and the target input must also pass the single-argument check.
      if ( !(set != null && set.getInputItemCount() == 1 ))
         return false;
       
      ReportInputItem [] clipItems = set.getInputItems();
      
      if (!(clipItems[0].getType() == 1 ))
         return false; 
         
      DataPoint dp = ((SiteDataPoint)clipItems[0]).getDataPoint();

      if (!(dp != null)) return false;
   
      EasSession session = getParentApplication().getSession();

      if (session.getDataPointExec().isMultistate(dp.getName())) 
         return false;

      return supportsDataPointNormalization(input);
   }

   // True if any item is not a datapoint or is a datapoint that is not multistate
   private boolean supportsDataPointNormalization(ReportInput input)
   {
      // Returns true at the first item that is not type 1 or is a data point that is not
      // multistate; items with no data point are skipped, and a null or all-multistate list gives
      // false.
      ReportInputItem [] clipItems = input.getInputItems();

      if (clipItems == null) return false;
   
      for(int i=0; i<clipItems.length; ++i)
      {
         if (!(clipItems[i].getType() == 1 ) )
            return true;
         
         DataPoint dp = ((SiteDataPoint)clipItems[i]).getDataPoint();
         
         if (!(dp != null)) continue;

         EasSession session = getParentApplication().getSession();
         if (!session.getDataPointExec().isMultistate(dp.getName()))
            return true;
      }
      return false;
   } 

   public void processCommand(int cmd, Object data)
   {
      switch (cmd)
      {
         case REMOVE:
            remove();
            break;
         case CONFIGURE:
            configure();
            break;
         case PASTE_NORMALIZER:
            pasteNormalizer();
            break;
         case REMOVE_NORMALIZER:
            removeNormalizer();
            break;  
         default:
            break;
      }
   }
   
   public void itemSelected(JMenuItem item)
   {   
      // Items built from this popup's own item class return here; any other menu item is passed on
      // to the report.
      if(item instanceof EasPopupMenu.EasPopupMenuItem)
         return;
      
      il.getReport().popupItemSelected(item, this.item); 
   }
  
   private void remove()
   {
      for (int i=0; i<paths.length; ++i)
      {
         ReportInput reportInput = (ReportInput)paths[i].getPathComponent(0);
         // A one-component path is a whole input row; a longer path names a single input item in
         // component 1.
         if ( paths[i].getPathCount() == 1) 
         {
            // remove the whole thing
            il.getModel().removeInput(reportInput);
         }
         else 
         {
            // are we going to remove the last item for an input? If so, we need
            // to remove the whole thing, not just the input item
            InputListItem item = il.getItemForInput(reportInput);
            item.removeInputItem((ReportInputItem)paths[i].getPathComponent(1));
            // An input left with no items is removed entirely rather than kept empty.
            if (item.isEmpty())
            {
               il.getModel().removeInput(reportInput);
            }
         }
      }

      // Revalidate after the removals so the list lays out its remaining rows again.
      il.revalidate();
   }

   private void  configure()
   {
      // A set collapses duplicates, since several selected paths can share one input and therefore
      // one list item.
      HashSet items = new HashSet();
      
      for (int i=0; i<paths.length; ++i)
      {
         ReportInput input = (ReportInput)paths[i].getPathComponent(0);
         items.add(il.getItemForInput(input));
      }
      
      InputListItem[] listItems = new InputListItem[items.size()];
      // The two flags come from the last arm call.
      il.configureItems((InputListItem [])items.toArray(listItems),allowUnitConfig,allowDpNormalizer); 
   }
   
   private void pasteNormalizer()
   {
      InputItemSet iis = (InputItemSet)il.getReport().getClipboard();
      // Repeats the clipboard checks from arm and returns without change unless the clipboard
      // still holds exactly one type-1 item.
      if ( !(iis != null && iis.getInputItemCount() == 1 ))
         return;
       
      ReportInputItem [] clipItems = iis.getInputItems();
      
      if (!(clipItems[0].getType() == 1 ))
         return; 
         
      DataPoint normDP = ((SiteDataPoint)clipItems[0]).getDataPoint();
      
      for (int i=0; i<paths.length; ++i)
      {
         ReportInput input = (ReportInput)paths[i].getPathComponent(0);
         // Every selected input gets the same data point as its normalizer.
         input.setNormalizingPoint(normDP);
      }
      
      il.repaint();
   } 

   private void removeNormalizer()
   {
      for (int i=0; i<paths.length; ++i)
      {
         ReportInput input = (ReportInput)paths[i].getPathComponent(0);
         // Null clears the normalizer on each selected input.
         input.setNormalizingPoint(null);
      }
      
      il.repaint();
   }     
}
