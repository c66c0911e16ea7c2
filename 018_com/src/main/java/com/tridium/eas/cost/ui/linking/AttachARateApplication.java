/*
 * Builds the panel for attaching rates to meters, with a filter combo box and meter tree on the
 * west, a rate list with a filter button on the east, and a rate-history detail panel in the
 * center. Selecting a meter loads its rate history into the detail panel, either from a
 * client-side cache or from the server. Attaching a rate appends a RateLink to that cached
 * history, and saving first checks each linked rate's units against the meter's data-point units
 * before storing the history. The constructor must run first because it creates the list, tree,
 * combo box and detail panel that initApplication, the refresh command and the listeners use. The
 * panel listens to the tree, the combo box and both buttons itself, and the rate list's popup menu
 * calls back into addRate, copyRate and popupMetersAttached.
 */
package com.tridium.eas.cost.ui.linking;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.DynGroup;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.RcSubtype;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.rate.RateHistory;
import com.tridium.eas.cost.rate.RateLink;
import com.tridium.eas.cost.ui.EasCostClient;
import com.tridium.eas.cost.ui.FilterRateDialog;
import com.tridium.eas.cost.ui.RateList;
import com.tridium.eas.cost.util.CopySupport;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.dbconfig.EasEditorListener;
import com.tridium.eas.ui.widgets.AllSitesFilter;
import com.tridium.eas.ui.widgets.DynamicGroupFilter;
import com.tridium.eas.ui.widgets.EasButton;
import com.tridium.eas.ui.widgets.EasPopupMenu;
import com.tridium.eas.ui.widgets.Filter;
import com.tridium.eas.ui.widgets.FilterRootNode;
import com.tridium.eas.ui.widgets.FilterTree;
import com.tridium.eas.ui.widgets.FilterTreeModel;
import com.tridium.eas.ui.widgets.ListPopupHandler;
import com.tridium.eas.ui.widgets.StaticGroupFilter;
import com.tridium.eas.ui.widgets.XpComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class AttachARateApplication
   extends JPanel
   implements ResourceManager, TreeSelectionListener, ActionListener
{
   /**
    * Host application that supplies the session and icons. setMeterSelectionEnabled casts it to
    * EasEditorListener, so the host must also implement that interface.
    */
   private EasApplication easApplication;

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

   public static final String RATE_HISTORY_PREFIX = "meter";

   /** Used for copy/paste */
   public static CopySupport clipboard = null;
   
   /**
    * Becomes true once isDemoMode has computed demoMode, so the license lookup runs at most once
    * for each panel.
    */
   private boolean checkDemoMode = false;
   private boolean demoMode = false;
   
   // trees and lists components	
   private MeterTreePanel meters;   
   /**
    * Client-side cache of rate histories fetched so far, searched by the name "meter" plus meter
    * id. It is null until the first meter is selected and grows by one slot for each new meter.
    */
   private RateHistory[] rateHistories = null;
   private RateList rates = null;

   /**
    * Detail editor for the selected meter's rate history. It is created while the content is
    * built, and valueChanged ignores tree events until it exists.
    */
   private RateHistoryDetailPanel meterDetails = null;

   /**
    * Created lazily on the first popup request and reused afterwards.
    */
   private RatePopup ratePopup = null;
   
   /**
    * refreshButton stays null until getToolBar is called. buttonPressed compares buttons by
    * identity, so a null button never matches an event source.
    */
   private JButton 
      refreshButton, 
      filterButton;
      
   /**
    * Passed to FilterRateDialog together with the rate list when rates are filtered.
    */
   private JLabel  rateFilterLabel;
   private JPanel mainSplit;
   /**
    * Filter last applied to the tree. updateFilter rebuilds the tree model only when the combo box
    * selection is a different object.
    */
   private Filter currentFilter;
   /**
    * Assigned by the MeterTreePanel constructor, not by this class.
    */
   private FilterTree tree;
   private XpComboBox filterSelection; // to retrieve it by a listener event.
   private JToolBar toolbar = null;

   /**
    * Last state passed to setMeterSelectionEnabled. It starts true, so enabling an already enabled
    * tree sends no editing event to the host.
    */
   private boolean lastChange = true;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

   public AttachARateApplication(EasApplication easApplication)
   {
      // Must be set before getApplicationContent runs, because icon queueing and the session come
      // from it.
      this.easApplication = easApplication;
      setLayout(new BorderLayout());
      // getApplicationContent already adds mainSplit at CENTER. Adding the returned panel again
      // places the same child in the same slot, so it still appears once.
      add(getApplicationContent(), BorderLayout.CENTER );
   }
   
////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

   public Image loadImage(String resource)
   {
      // Delegates to the host, so ids registered through queueIconImage resolve in the same place.
      return easApplication.loadImage(resource);
   }
   
   public Image getIconImage(int iconType)
   {
      return easApplication.getIconImage(iconType);
   }

   /**
    * Initializes the filters, the rate list and the detail panel
    * with a full refresh of the rates.
    */
   public final void initApplication(boolean init)
   {
      // Always asks the rate list for a full refresh.
      initApplication(init, true);
   }
 
   public final void initApplication(boolean init, boolean fullRefresh)
   {
      // When init is false nothing is rebuilt. The filters are loaded first so that updateFilter
      // sees the combo box's new selection, and the rate list gets the session before it is asked
      // to refresh.
      if (init)
      {
         Lexicon lex = BEasApplet.lex;
         initFilters();
         updateFilter();
         // The list must be given the session before refreshData is called on it.
         rates.init(easApplication.getSession());
         rates.refreshData(fullRefresh);
         rates.setEnabled(true);
         meterDetails.init(easApplication.getSession());
      }
   }
   
   public JToolBar getToolBar()
   {
      // 17 is the only id that getApplicationToolBar's switch handles. It creates the refresh
      // button, and any other id adds nothing.
      return getApplicationToolBar(new int[]{17});
   }

   /**
    * constructs a toolbar based on a list of button ids.
    * @return javax.swing.JToolBar
    * @param ids int[]
    */
   private JToolBar getApplicationToolBar(int[] ids)
   {
      // check if already initialized
      if (toolbar != null)
         return toolbar;
      
      // The toolbar is cached, so later calls return the first toolbar whatever ids they pass.
      toolbar = new JToolBar();
      toolbar.setFloatable(false);
      Lexicon lex = BEasApplet.lex;      
      
      for (int i = 0; i < ids.length; i++)
      {
         switch(ids[i])
         {
            case 17:
               // Clicks reach buttonPressed through this panel's actionPerformed.
               refreshButton = new EasButton(this, 17, lex.getText("refresh"));
               refreshButton.addActionListener(this);
               toolbar.add(refreshButton);
               toolbar.addSeparator();
               break;
         }         
      }

      return toolbar;
   }

////////////////////////////////////////////////////////////////
// Main Content
////////////////////////////////////////////////////////////////
	
   private JComponent getApplicationContent()
   {
      // Registers each image path under an integer id that widgets later request through
      // getIconImage. For example, filter.png is queued as 311, the id the filter button uses
      // below. These calls run on every invocation, even after the content exists.
      easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/comboPerFee.png",                   301);
      easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/demandCharge.png",                  302);
      easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/flatFee.png",                       303);
      easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/flatFeePerUnit.png",                304);
      easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/historicalRatchet.png",             316);
      easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/ratchet.png",                       305);
      easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/rate.png",                          306);
      easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/schedule.png",                      307);
      easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/compositeSchedule.png",             308);
      easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/intersectionSchedule.png",          309);
      easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/unionSchedule.png",                 310);
      easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/filter.png",                        311);
      easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/startTime.png",                     312);
      easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/endTime.png",                       313);
      easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/arrowUp.png",                       314);
      easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/arrowDown.png",                     315);
	
      // Content is built only once, and the constructor is the only caller shown.
      if (mainSplit == null)
      {
         Lexicon lex = BEasApplet.lex;      
         
         mainSplit = new JPanel(new BorderLayout(), false);
         // mainSplit is attached to this panel here and returned to the constructor as well.
         add(mainSplit, BorderLayout.CENTER);

         // buildAvailableRatesContents
         JPanel top = new JPanel(new BorderLayout(), false);
         top.setBorder(BorderFactory.createTitledBorder(lex.getText("selectRate")));
         top.add(buildAvailableRatesContents(lex), BorderLayout.CENTER);
         // In BorderLayout, rates go EAST, meters go WEST and the detail editor takes the
         // remaining CENTER width.
         mainSplit.add(top, BorderLayout.EAST);

         // buildAvailableMetersContents
         JPanel left = new JPanel(new BorderLayout(), false);
         left.setBorder(BorderFactory.createTitledBorder(lex.getText("selectMeter")));
         // Building the meter side also creates filterSelection and tree as a side effect. Both
         // must exist before initApplication or any listener touches them.
         left.add(buildAvailableMetersContents(lex), BorderLayout.CENTER);
         mainSplit.add(left, BorderLayout.WEST);

         // rate history detail panel
         JPanel meterEdit = new JPanel(new BorderLayout(), false);
         // A 50-pixel empty border on top only pushes the editor down; it draws nothing.
         meterEdit.setBorder(BorderFactory.createEmptyBorder(50, 0, 0, 0)); 
         meterEdit.add(buildMeterEditorContent(), BorderLayout.CENTER);
         mainSplit.add(meterEdit, BorderLayout.CENTER);
      }
      
      return(mainSplit);
   }

////////////////////////////////////////////////////////////////
// AvailbleList
////////////////////////////////////////////////////////////////

   private JComponent buildAvailableRatesContents(Lexicon lex)
   {
      // The list receives this panel as its ResourceManager, so its icons resolve through the
      // queued ids.
      rates = new RateList(getResourceManager());    
      // Single selection means addRate, copyRate and the attached-meters view each act on one
      // rate.
      rates.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      rates.setPopupHandler(new ListPopupHandler()
      {
         public void openPopup(Object object, int index, int x, int y)
         {
            // While the list is disabled, popup requests are ignored.
            if (rates.isEnabled())
            {
               if (ratePopup == null)
               {
                  Lexicon lex = BEasApplet.lex;                  
                  ratePopup = new RatePopup(AttachARateApplication.this, lex);
               }
               // index >= 0 means the click landed on a row. RatePopup.show only displays its
               // items in that case.
               ratePopup.show(rates, (index >= 0), x, y);
            }
         }
      });
      rates.addKeyListener(new AttachARateApplicationRateKeyListener(this));
      rates.addMouseListener(new AttachARateApplicationRateDoubleClickListener(this));
		
      JPanel pan = new JPanel(new BorderLayout(), false);
      // 311 is the id queued for filter.png above.
      filterButton = new EasButton(this, 311, lex.getText("filterRates"));
      filterButton.addActionListener(this);

      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT), false);
      buttonPanel.add(filterButton);

      // Starts with the lexicon text for all rates, before any filter is applied.
      rateFilterLabel = new JLabel(lex.getText("allRates"));
      buttonPanel.add(rateFilterLabel);
		
      pan.add(buttonPanel, BorderLayout.NORTH);
      pan.add(new JScrollPane(rates), BorderLayout.CENTER);

      return pan;
   }
   
   private JComponent buildAvailableMetersContents(Lexicon lex)
   {
      // The MeterTreePanel constructor writes filterSelection and tree into this object and
      // registers this panel as their listener.
      meters = new MeterTreePanel(this); 
      return meters;
   }
   
////////////////////////////////////////////////////////////////
// Meter Editing
////////////////////////////////////////////////////////////////

   private JComponent buildMeterEditorContent()
   {
      Lexicon lex = BEasApplet.lex;
      // The detail panel gets this panel both as its owner and as a resource provider.
      meterDetails = new RateHistoryDetailPanel(this, this, lex);
      return meterDetails;
   }

////////////////////////////////////////////////////////////////
// RateHistory/Meter Selection
////////////////////////////////////////////////////////////////

   public void setMeterSelectionEnabled(boolean enableState)
   {
      // Only a change of state reaches the host. Going true to false sends editingStarted, and
      // going false to true sends editingStopped. For example, calling with false twice sends
      // editingStarted once.
      if (enableState != lastChange)
      {
         EventObject ev = new EventObject(this);
         
         // This cast throws ClassCastException if the host does not implement EasEditorListener.
         if (enableState)
            ((EasEditorListener)easApplication).editingStopped(ev);
         else
            ((EasEditorListener)easApplication).editingStarted(ev);
      }
                     
      lastChange = enableState;   	
      // With these disabled, the user cannot pick another meter or filter until selection is
      // enabled again.
      tree.setEnabled(enableState);
      filterSelection.setEnabled(enableState);
   }
   
   /**
    * Returns null when no meter is selected or an exception occurs. Otherwise it returns the
    * meter's history, keyed by prefix plus id (id 42 gives "meter42"). With reload false, an
    * already cached history is returned as is. With reload true, it is re-read from the server.
    */
   private RateHistory getSelectedRateHistory(boolean reload)
   {
      // get selected meter
      Object obj = tree.getSelectedUserObject();
      // instanceof is already false for null, so both cases return null here.
      if (obj == null || !(obj instanceof Meter))
      {
	      return(null);
	   }

      Meter selectedMeter = (Meter)obj;
      if (selectedMeter == null) 		
         return (null);

      int id = selectedMeter.getId();
      String name = RATE_HISTORY_PREFIX + id;
      try 
      {
         // retrieve rateHistoryEditorList if this is the first rateHistory selection
         if (rateHistories == null)
         {
            RateHistory rh = null;            
            // A null result means the server holds no history for this meter, so an empty one
            // named after the meter is used.
            rh = EasCostClient.retrieveRateHistory(easApplication.getSession(), id);
            if (rh == null)
               rh = new RateHistory(name);                  
            // The first lookup starts the cache with this single history.
            rateHistories = new RateHistory[1]; // initialize with one slot
            rateHistories[0] = rh;
            return rh;
         }
         else 
         {
            RateHistory rh = null;
            // Linear search by name over the cached histories.
            for (int i=0; i<rateHistories.length; i++)
            {
               if (rateHistories[i].getName().equals(name))
               {
                  // Reloading replaces the cached object with the server copy, so edits held only
                  // in the old object are dropped.
                  if (reload)
                  {
                     rateHistories[i] =  EasCostClient.retrieveRateHistory(easApplication.getSession(), id);                     
                     if (rateHistories[i] == null)
                        rateHistories[i] = new RateHistory(name);
                  }
                  
                  return rateHistories[i];
               }
            }
            
            // meter not found in rateHistories (at least not in the client copy) check the server again.            
            rh =  EasCostClient.retrieveRateHistory(easApplication.getSession(), id);
            // This meter was not cached, so its history is fetched from the server, or an empty
            // one is created if none exists.
            if (rh == null)
                  // create one in this case
               rh = new RateHistory(name);               
                  
            // The cache grows by copying into an array one slot longer. For example, 3 cached
            // histories become 4, with the new one last.
            RateHistory[] temp = new RateHistory[rateHistories.length + 1];
            for (int i=0; i<rateHistories.length; i++)
               temp[i] = rateHistories[i];
            temp[rateHistories.length] = rh;
            rateHistories = temp;
            return rh;
         }
      }
      catch(Exception e) {e.printStackTrace();}

      // Reached only after an exception has been printed. The caller then gets null.
      return null;
   }

   /**
    * @return true if the save was successful or there was no rateHistory.
    */
   public boolean saveRateHistory(RateHistory history)
   {
      // A null history counts as a successful save.
      if (history == null)
      {
         return true; 
      }
            
      // get selected meter
      
      Object obj = tree.getSelectedUserObject();
      // With no meter selected, nothing is stored and true is returned.
      if (obj == null || !(obj instanceof Meter))
	      return (true);

      Meter selectedMeter = (Meter)obj;

      // Compare unit types - make sure the units of this rate match units attached to the meter
      RateLink[] rateLinks = history.getRateLinks();
      // A history with no links skips the unit check entirely.
      if (rateLinks != null)
      {
         // Each meter unit comes from the matching data point. It is null when the point is
         // missing or the lookup fails, and a null meter unit switches that comparison off.
         BUnit meterConsumptionUnits     = getConsumptionUnits(selectedMeter);
         BUnit meterDemandUnits          = getDemandUnits(selectedMeter);
         BUnit meterReactiveEnergyUnits  = getReactiveEnergyUnits(selectedMeter);
         BUnit meterApparentEnergyUnits  = getApparentEnergyUnits(selectedMeter);
         BUnit meterReactivePowerUnits   = getReactivePowerUnits(selectedMeter);
         BUnit meterApparentPowerUnits   = getApparentPowerUnits(selectedMeter);
         
         Lexicon lex = BEasApplet.lex;
         // Each linked rate is fetched by name, and missing rates are skipped. The six unit kinds
         // are checked in a fixed order, and the first mismatch shows a dialog and returns false,
         // so the history is not stored.
         for (int k = 0; k < rateLinks.length; ++k)
         {
            Rate linkedRate = null;
            try
            {
               linkedRate = EasCostClient.retrieveRate(easApplication.getSession(), rateLinks[k].getName());
               if (linkedRate == null)
                  continue;

               BUnit rateConsumptionUnits     = linkedRate.getConsumptionUnits();
               BUnit rateDemandUnits          = linkedRate.getDemandUnits();
               BUnit rateReactiveEnergyUnits  = linkedRate.getReactiveEnergyUnits();
               BUnit rateApparentEnergyUnits  = linkedRate.getApparentEnergyUnits();
               BUnit rateReactivePowerUnits   = linkedRate.getReactivePowerUnits();
               BUnit rateApparentPowerUnits   = linkedRate.getApparentPowerUnits();

               // equals is called on the meter unit, so a rate with no unit of this kind still
               // mismatches a meter that has one. String.valueOf prints that null rate unit as
               // "null".
               if (meterConsumptionUnits != null && !meterConsumptionUnits.equals(rateConsumptionUnits))
               {
                  JOptionPane.showMessageDialog(AttachARateApplication.this,
                     linkedRate.getName() + " (" + String.valueOf(rateConsumptionUnits) + ") " + lex.getText("unitsMismatchError") + " " +
                     selectedMeter.getName() + " (" + meterConsumptionUnits.toString() + ")", lex.getText("consumptionUnitsMismatch"), JOptionPane.ERROR_MESSAGE);
                  return false;
               }
               else if (meterDemandUnits != null && !meterDemandUnits.equals(rateDemandUnits))
               {
                  JOptionPane.showMessageDialog(AttachARateApplication.this,
                     linkedRate.getName() + " (" + String.valueOf(rateDemandUnits) + ") " + lex.getText("unitsMismatchError") + " " +
                     selectedMeter.getName() + " (" + meterDemandUnits.toString() + ")", lex.getText("demandUnitsMismatch"), JOptionPane.ERROR_MESSAGE);
                  return false;
               }
               else if (meterReactiveEnergyUnits != null && !meterReactiveEnergyUnits.equals(rateReactiveEnergyUnits))
               {
                  JOptionPane.showMessageDialog(AttachARateApplication.this,
                     linkedRate.getName() + " (" + String.valueOf(rateReactiveEnergyUnits) + ") " + lex.getText("unitsMismatchError") + " " +
                     selectedMeter.getName() + " (" + meterReactiveEnergyUnits.toString() + ")", lex.getText("reactiveEnergyUnitsMismatch"), JOptionPane.ERROR_MESSAGE);
                  return false;
               }
               else if (meterApparentEnergyUnits != null && !meterApparentEnergyUnits.equals(rateApparentEnergyUnits))
               {
                  JOptionPane.showMessageDialog(AttachARateApplication.this,
                     linkedRate.getName() + " (" + String.valueOf(rateApparentEnergyUnits) + ") " + lex.getText("unitsMismatchError") + " " +
                     selectedMeter.getName() + " (" + meterApparentEnergyUnits.toString() + ")", lex.getText("apparentEnergyUnitsMismatch"), JOptionPane.ERROR_MESSAGE);
                  return false;
               }
               else if (meterReactivePowerUnits != null && !meterReactivePowerUnits.equals(rateReactivePowerUnits))
               {
                  JOptionPane.showMessageDialog(AttachARateApplication.this,
                     linkedRate.getName() + " (" + String.valueOf(rateReactivePowerUnits) + ") " + lex.getText("unitsMismatchError") + " " +
                     selectedMeter.getName() + " (" + meterReactivePowerUnits.toString() + ")", lex.getText("reactivePowerUnitsMismatch"), JOptionPane.ERROR_MESSAGE);
                  return false;
               }
               else if (meterApparentPowerUnits != null && !meterApparentPowerUnits.equals(rateApparentPowerUnits))
               {
                  JOptionPane.showMessageDialog(AttachARateApplication.this,
                     linkedRate.getName() + " (" + String.valueOf(rateApparentPowerUnits) + ") " + lex.getText("unitsMismatchError") + " " +
                     selectedMeter.getName() + " (" + meterApparentPowerUnits.toString() + ")", lex.getText("apparentPowerUnitsMismatch"), JOptionPane.ERROR_MESSAGE);
                  return false;
               }
            }
            catch (Exception e) {e.printStackTrace(); return false;}
         }
      }
            
      // store the selectedMeter's rate history back to the server
      
      int id = selectedMeter.getId();
      // Sets the history's name to the cache key format before storing it.
      history.setName(RATE_HISTORY_PREFIX + id);

      // The wait cursor is reset after the store call whether or not it throws. A failed store is
      // printed and returns false.
      this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      
      boolean success = true;
      try
      {	
         // The selected meter's id is sent along with the history.
         EasCostClient.storeRateHistory(easApplication.getSession(), id, history);
      }
      catch(Exception e)
      {
         e.printStackTrace();
         success = false;
      }
      
      this.setCursor(Cursor.getDefaultCursor());

      return success;
   }

   public void reloadRateHistory()
   {
      this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // Passing true forces the cached history for the selected meter to be re-read from the
      // server.
      try {meterDetails.setRateHistoryEditorValue(getSelectedRateHistory(true));}
      catch (Exception e) {e.printStackTrace();}
      this.setCursor(Cursor.getDefaultCursor());
   }

////////////////////////////////////////////////////////////////
// Meter unit lookups
////////////////////////////////////////////////////////////////

   private static BUnit getConsumptionUnits(Meter meter)
   {
      // Returns null when the meter has no consumption data point or the lookup throws. The five
      // lookups below follow the same pattern, each with its own subtype code.
      BUnit unit = null;
      try
      {
         DataPoint dp = meter.getDataPoint(RcSubtype.CONSUMPTION.getCode());
         if (dp != null)
            unit = dp.getUnit();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return unit;
   }
   
   private static BUnit getDemandUnits(Meter meter)
   {
      BUnit unit = null;
      try
      {
         // The demand unit is compared against the rate's demand units in saveRateHistory.
         DataPoint dp = meter.getDataPoint(RcSubtype.DEMAND.getCode());
         if (dp != null)
            unit = dp.getUnit();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return unit;
   }

   private static BUnit getReactiveEnergyUnits(Meter meter)
   {
      BUnit unit = null;
      try
      {
         // Same null-on-missing or failure rule as the consumption lookup.
         DataPoint dp = meter.getDataPoint(RcSubtype.REACTIVE_ENERGY.getCode());
         if (dp != null)
            unit = dp.getUnit();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return unit;
   }

   private static BUnit getApparentEnergyUnits(Meter meter)
   {
      BUnit unit = null;
      try
      {
         // Same null-on-missing or failure rule as the consumption lookup.
         DataPoint dp = meter.getDataPoint(RcSubtype.APPARENT_ENERGY.getCode());
         if (dp != null)
            unit = dp.getUnit();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return unit;
   }

   private static BUnit getReactivePowerUnits(Meter meter)
   {
      BUnit unit = null;
      try
      {
         // Same null-on-missing or failure rule as the consumption lookup.
         DataPoint dp = meter.getDataPoint(RcSubtype.REACTIVE_POWER.getCode());
         if (dp != null)
            unit = dp.getUnit();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return unit;
   }

   private static BUnit getApparentPowerUnits(Meter meter)
   {
      BUnit unit = null;
      try
      {
         // Same null-on-missing or failure rule as the consumption lookup.
         DataPoint dp = meter.getDataPoint(RcSubtype.APPARENT_POWER.getCode());
         if (dp != null)
            unit = dp.getUnit();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      return unit;
   }
   
////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

   public void refreshRates()
   {
      // rates is null until the content has been built.
      if (rates != null)
         rates.refreshData(true);
   }

   private void buttonPressed(JButton button)
   {            
      // Refresh order: enable the tree (sending editingStopped if it was disabled), re-read the
      // selected history from the server, refresh the detail panel, reload filters and rates
      // without a full refresh, and reload the tree model.
      if (button == refreshButton)
      {
         setMeterSelectionEnabled(true);
         reloadRateHistory();

         if (meterDetails != null)
            meterDetails.doRefresh();
         initApplication(true, false);
         ((FilterTreeModel)tree.getModel()).reload();
      }
      else if (button == filterButton)
         filterRates();
   }
   
   public void addRate()
   {
      // The selected value is null when nothing is selected, and addRate(Rate) then does nothing.
      addRate((Rate)rates.getSelectedValue());
   }
	
   public void addRate(Rate rate)
   {
      // Uses the cached history without a server reload, so unsaved edits in it are kept.
      RateHistory rateHist = getSelectedRateHistory(false);
      if (rate == null || rateHist == null)
         return;
      
      String selectedRateName = rate.getName();
      RateLink[] rateLinks = rateHist.getRateLinks();

      // Attaching the first rate to a meter outside demo mode needs a free licensed meter.
      if ( (rateLinks == null || rateLinks.length <= 0) && !isDemoMode())
      {
        // A count of zero or less means no licensed meter slot is free, so the rate is not
        // attached.
        if( Meter.getAvailableLicensedMeterCount(easApplication.getSession()) <= 0 )
         {
            // License violation
            Lexicon lex = BEasApplet.lex;
            JOptionPane.showMessageDialog( AttachARateApplication.this,
               lex.getText("noAvailableMetersLicensed"), lex.getText("licenseError"), JOptionPane.ERROR_MESSAGE);
            return;
         }
      }
      
      // Finds where the new link should start. A negative end time marks an open-ended link: once
      // one is seen, lastEndTime stays negative and the new link gets no start time. End times 100
      // and 250 give a start of 250. End times 300 and -1 give no start.
      long lastEndTime = -1;
      boolean hasInfiniteEndTime = false;
      if (rateLinks != null)
      {
         for (int i = 0; i < rateLinks.length; i++)
         {
            // A rate already linked by the same name is rejected with a dialog, and nothing is
            // added.
            if (rateLinks[i].getName().equals(selectedRateName))
            {
               Lexicon lex = BEasApplet.lex;                  
               JOptionPane.showMessageDialog(AttachARateApplication.this,
                  selectedRateName + " " + lex.getText("rateLinkDuplicateMessage"),
                  lex.getText("rateLinkDuplicate"), JOptionPane.ERROR_MESSAGE);
               return;
            }
            
            // Get the lastEndTime (start time for new link)
            long endTime = rateLinks[i].getEndTime();
            if (endTime < 0)
            {
               hasInfiniteEndTime = true;
               lastEndTime = endTime;
            }
            else if (!hasInfiniteEndTime && endTime > lastEndTime)
            {
               lastEndTime = endTime;
            }
         }
      }
      
      RateLink link = new RateLink(selectedRateName);
      // Start and billing-cycle start are set only when a finite latest end time exists.
      if (lastEndTime >= 0)
      {
         link.setStartTime(lastEndTime);
         link.setBillingCycleStart(lastEndTime);
      }
      // This changes the cached history object only. Nothing reaches the server until
      // saveRateHistory.
      rateHist.addRateLink(link);
      // The edited history is pushed back into the detail panel before the change is signalled and
      // the new link is selected there.
      meterDetails.setRateHistoryEditorValue(rateHist);
      meterDetails.handleRateChange();
      meterDetails.setSelectedRateLink(link);
   }
	
   // Copies the selected rate to the clipboard.
	
   final void copyRate()
   {
      // Nothing is copied when no rate is selected.
      Rate r = rates.getSelectedRate();
      if (r != null)
      {
         // The static clipboard is shared by every instance of this panel.
         clipboard = (Rate)r.newCopy();
      }
   }

   private void filterRates()
   {
      Lexicon lex = BEasApplet.lex;

      Rate[] filteredRates = null;
      // The dialog receives the current list and label. Its returned array becomes the list's
      // contents.
      filteredRates = FilterRateDialog.getFilteredRates(easApplication.getSession(), this, lex, rates, rateFilterLabel);
      
      rates.refreshData(filteredRates);
   }
   
   private void popupMetersAttached()
   {
      // Returns quietly when no rate is selected.
      Rate selectedRate = rates.getSelectedRate();
      if (selectedRate == null)
         return;

      try 
      {
         String rateName = selectedRate.getName();
         Lexicon lex = BEasApplet.lex;                  
         boolean rateAttached = false;
         StringBuffer sb = new StringBuffer();
         // The server returns the names of meters attached to this rate. A null or empty result
         // leads to the no-meters message.
         String meterNames[] = EasCostClient.retrieveCostMeters(easApplication.getSession(), rateName);
         if (meterNames != null)
         {
            for (int i = 0; i < meterNames.length; i++)
            {
               try 
               {
                  // The header is appended once, before the first meter name.
                  if (!rateAttached)
                  {
                     sb.append(rateName + "\n" + lex.getText("metersAttached") + ":\n");
                     rateAttached = true;
                  }
                  sb.append("    " + meterNames[i] + "\n");
               } 
               catch (Exception e) {} // skip this meter
            }
         }
         
         String message = null;
         if (rateAttached)
         {
            message = sb.toString();
         } 
         else
         {
            message = lex.getText("noMetersAttached") + ":\n  " + rateName;
         }
         
         // A 20-row by 60-column text area inside a scroll pane keeps long meter lists readable.
         JTextArea ta = new JTextArea(message, 20, 60);
         // The label background and empty borders make the text area look like plain dialog text.
         ta.setBackground(UIManager.getDefaults().getColor("Label.background"));
         ta.setBorder(BorderFactory.createEmptyBorder());
         JComponent scrollPane = new JScrollPane(ta);
         scrollPane.setBorder(BorderFactory.createEmptyBorder());
         JOptionPane.showMessageDialog(easApplication, scrollPane, lex.getText("viewAttachedMeters"), JOptionPane.INFORMATION_MESSAGE);
      } 
      catch (Exception e) {e.printStackTrace();}
   }      

////////////////////////////////////////////////////////////////
// TreeSelectionListener
////////////////////////////////////////////////////////////////

   public void valueChanged(TreeSelectionEvent e)
   {      
      // Tree events that arrive before the detail panel exists are ignored.
      if (meterDetails == null)
         return;

      this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // A selection change uses the cache, so only a meter seen for the first time is fetched from
      // the server.
      meterDetails.setRateHistoryEditorValue(getSelectedRateHistory(false));

      this.setCursor(Cursor.getDefaultCursor());
   }

////////////////////////////////////////////////////////////////
// ActionListener
////////////////////////////////////////////////////////////////

   public void actionPerformed(ActionEvent e)
   {
      Object source = e.getSource();
      // Combo box changes rebuild the tree filter. Button events go to buttonPressed, and other
      // sources are ignored.
      if (source == filterSelection )
      {
         updateFilter();
         return;
      }

      if (source instanceof JButton)
         buttonPressed((JButton)source);
   }
   
////////////////////////////////////////////////////////////////
// Filter Initialization
////////////////////////////////////////////////////////////////
   
   public void initFilters()
   {
      // All filters are built against the current session.
      EasSession session = easApplication.getSession();
      Lexicon lex = BEasApplet.lex;

      filterSelection.removeAllItems(this);
       
      // hardcoded initial Filter Items of All Sites & Static Groups.
           
      filterSelection.addItem(new AllSitesFilter(session, lex));
      // The All Sites and Static Groups filters always come before any dynamic-group filters.
      filterSelection.addItem(new StaticGroupFilter(session, lex));
      
      // Groups fetched with this code are cast to DynGroup below. A group that fails the cast or
      // throws is printed and skipped, and the others are still added.
      Group[] groups = Group.getGroups('D', session);
      if (groups == null)
          return;

      // loop through groups and add new filters for all non-hidden dynamic groups
      for (int i = 0, n = groups.length; i < n; i++)
      {
         try 
         {
            if (groups[i].isHidden())
            {
               continue; 
            }
            filterSelection.addItem(new DynamicGroupFilter(session, (DynGroup)groups[i], lex));
         }
         catch(Exception e) {e.printStackTrace();}
      } 
        
      // set max number of rows without scrolling
      int numberItems = filterSelection.getItemCount();
      // Shows at most 10 rows before scrolling. For example, 14 filters show 10 rows, and 3
      // filters show 3.
      int display = Math.min(numberItems, 10); // how many filters to display without scrolling?  
      filterSelection.setMaximumRowCount(display);
   }

   public void updateFilter()
   {
      // An identity comparison means reselecting the same filter object keeps the current tree
      // model.
      Filter selected = (Filter)filterSelection.getSelectedItem();
      if ( selected != currentFilter )
      {
         currentFilter = selected;
         // The new model's root wraps the selected filter together with a
         // RateLinkDbObjectValidator.
         FilterTreeModel model = new FilterTreeModel(new FilterRootNode(currentFilter, new RateLinkDbObjectValidator()));
         tree.setModel(model);
      }
   }
 
   private ResourceManager getResourceManager()
   {
      // Gives anonymous and nested classes a way to pass this panel as a ResourceManager.
      return this;
   }

////////////////////////////////////////////////////////////////
// Object member initializations
////////////////////////////////////////////////////////////////

   private static class MeterTreePanel
      extends JComponent
   {
      /**
       * Panel that builds the filter combo box and meter tree. It stores both in its owner's
       * fields and registers the owner as their listener.
       */
      private final AttachARateApplication owner;
   
      public MeterTreePanel(AttachARateApplication owner)
      {
         this.owner = owner;
      
         this.setLayout(new BorderLayout()); 		
         JPanel panel = new JPanel(false);
         panel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
		
         owner.filterSelection = new XpComboBox();
         owner.filterSelection.addActionListener(owner);
         panel.add(owner.filterSelection);
         this.add(panel, BorderLayout.NORTH);
	
         owner.tree = new MeterFilterTree(owner, owner.getResourceManager());
         owner.tree.addTreeSelectionListener(owner);
         this.add(new JScrollPane(owner.tree),BorderLayout.CENTER);
      }
      
      public Dimension getPreferredSize()
      {
         Dimension pref = super.getPreferredSize();
         // Preferred width is at least 175 pixels, or wider if the contents need it. Preferred
         // height is left unchanged.
         int prefwidth = 175;
         if (pref.width > prefwidth) prefwidth = pref.width;
         return new Dimension(prefwidth,pref.height);
      }
   }

///////////////////////////////////////////////////
// MeterFilterTree
///////////////////////////////////////////////////

   private static class MeterFilterTree
      extends FilterTree
   {
      /**
       * Tree whose mousePressed ignores clicks while disabled and clears the selection on a click
       * outside any row. On a right-click it selects the clicked row, and Ctrl adds the row to the
       * selection instead. Left clicks are not handled by this override.
       */
      private final AttachARateApplication owner;
   
     /**
      * Constructor.
      */
      public MeterFilterTree(AttachARateApplication owner, ResourceManager resManager)
      {
         super(resManager);
         this.owner = owner;
      }
      
	 /**
	  * MouseListener interface
	  */
      
      public void mousePressed(MouseEvent ev)
      {
         if (!isEnabled())
            return;
         
         int mods = ev.getModifiers();
         // BUTTON3_MASK marks the right mouse button in the event's modifiers.
         boolean rightButton = ( (mods & InputEvent.BUTTON3_MASK) != 0 );
         boolean ctrlDown = ev.isControlDown();
         TreePath path = getPathForLocation(ev.getX(),ev.getY());
         if ( path == null  )   // there was no row where the click occurred
         {
            // Clearing a non-empty selection fires valueChanged, which hands the detail panel a
            // null history.
            clearSelection();  // remove previous selection
            return;
         }
      
         if ( rightButton )
         {
            if ( ctrlDown )
               addSelectionPath(path); // add to selection
            else
               setSelectionPath(path); // set selection to this path, clear others
         }
      } 
   }

////////////////////////////////////////////////////////////////
// Popup
////////////////////////////////////////////////////////////////

   private static class RatePopup
      extends EasPopupMenu
   {
      /**
       * Popup for the rate list. Command ids 0, 1 and 2 map to attach, copy and view attached
       * meters, and any other id throws IllegalArgumentException.
       */
      private final AttachARateApplication owner;
      
      private  EasPopupMenuItem  addItem = null,
                                 copyItem = null,
                                 viewItem =  null;
      
      /**
       * Tracks whether the three items are currently attached, so they are added or removed only
       * when the state changes.
       */
      private boolean addItemShowing = false;
      private Lexicon lex;
      
      public RatePopup(AttachARateApplication owner, Lexicon lex)
      {
         this.owner = owner;
         this.lex = lex;
         // The integer passed to each item is the command id later handled by processCommand.
         addItem = new EasPopupMenuItem(lex.getText("attachRate"), 0, null);
         copyItem = new EasPopupMenuItem(lex.getText("copy"), 1, null);
         viewItem = new EasPopupMenuItem(lex.getText("viewAttachedMeters"), 2, null);
      }
      
      protected void processCommand(int cmdId, Object obj)
      {
         switch (cmdId)
         {
            case 0:
                owner.addRate();
                break;                   
            
            case 1:
                owner.copyRate();
                break;
            
            case 2:
                owner.popupMetersAttached();
                break;
                
            default:
               throw new IllegalArgumentException();
         }
      }
      
      /**
       * With addItem true, the items are attached if needed and the menu is shown. With addItem
       * false, the items are detached and the menu is not shown at all.
       */
      public void show(Component selectedOwner, boolean addItem, int x, int y)
      {
         boolean shouldShowItem = addItem;
         
         if (shouldShowItem && !addItemShowing)
         {
            add(this.addItem);
            add(this.copyItem);
            add(this.viewItem);
            // revalidate relays out the menu after its items change.
            revalidate();
            addItemShowing = true;
         }
         else if (addItemShowing && !shouldShowItem)
         {
            remove(this.addItem);
            remove(this.copyItem);
            remove(this.viewItem);
            revalidate();
            addItemShowing = false;
         }
         
         if (addItemShowing)
            super.show(selectedOwner, x, y);
      }
   }
   
////////////////////////////////////////////////////////////////
// Shutdown
////////////////////////////////////////////////////////////////

   public void stopApplication()
   {
       // if there is no editor the this is null
       if (meterDetails != null)
       {
         // Yes applies the changes. No and Cancel both leave them unapplied, and the dialog has no
         // parent component.
         if (meterDetails.unsavedChangesExist())
         {
            Lexicon lex = BEasApplet.lex;
            if (JOptionPane.showConfirmDialog(null, lex.getText("saveChangesTo") + " " + lex.getText("attachArate")+ "?",
                  lex.getText("saveChanges") + "?", JOptionPane.YES_NO_CANCEL_OPTION) == JOptionPane.YES_OPTION)
            {
               meterDetails.applyChanges();
            }
         }
       }
   }

////////////////////////////////////////////////////////////////
// License Constraints
////////////////////////////////////////////////////////////////

   /**
    * Are we in demo mode?
    */
   private boolean isDemoMode()
   {
      // Demo mode is computed on the first call and cached. It is true only when neither license
      // check passes, and later license changes are not seen.
      if (!checkDemoMode)
      {
         demoMode = !Meter.isEasCostLicensed(easApplication.getSession())
                     && !Meter.isEasE2Licensed(easApplication.getSession());
         
         checkDemoMode = true;
      }
      
      return demoMode;
   }
   
}
