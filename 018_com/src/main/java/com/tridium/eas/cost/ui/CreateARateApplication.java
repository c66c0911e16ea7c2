/*
 * Builds and drives a Swing panel for creating and editing rates: a vertical split on the west
 * holds the list of saved rates above the list of available rate components, and a detail panel in
 * the center edits the selected rate. The constructor builds the widgets, then initApplication
 * loads rates, a stored rate of custom components and unlocked custom component classes from the
 * session, merging those classes into the static default rate that the component list shows.
 * Toolbar buttons and two popup menus route into create, delete, copy, paste and add methods.
 * These methods share a static clipboard, pick unique names with an underscore-number suffix, then
 * save and refresh the lists. setRateSelectionEnabled tells the host application when editing
 * starts or stops, comparing against the last state it was given.
 */
package com.tridium.eas.cost.ui;

import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.rate.components.ChoiceComponent;
import com.tridium.eas.cost.rate.components.ChoiceComponentChild;
import com.tridium.eas.cost.rate.components.CombinationPercentageFee;
import com.tridium.eas.cost.rate.components.DemandCharge;
import com.tridium.eas.cost.rate.components.FixedFee;
import com.tridium.eas.cost.rate.components.FlatFeePerUnit;
import com.tridium.eas.cost.rate.components.HistoricalRatchet;
import com.tridium.eas.cost.rate.components.Ratchet;
import com.tridium.eas.cost.rate.components.RateComponent;
import com.tridium.eas.cost.rate.components.ScheduledDemandCharge;
import com.tridium.eas.cost.rate.components.ScheduledFeePerUnit;
import com.tridium.eas.cost.util.CopySupport;
import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.dbconfig.EasEditorListener;
import com.tridium.eas.ui.widgets.EasButton;
import com.tridium.eas.ui.widgets.EasPopupMenu;
import com.tridium.eas.ui.widgets.ListPopupHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;

import javax.baja.util.Lexicon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;

/**
 * The application used to create and edit rates.
 */
public class CreateARateApplication extends JPanel implements ResourceManager, ActionListener
{
    /**
     * Saved rates; created in buildAvailableRatesContents, so it stays null until the constructor
     * has run getApplicationContent, and it is filled from the session in initApplication.
     */
    private RateList rates = null;
    /**
     * Left package-visible; RateComponentPopup reads its selected value through
     * application.rateComponents. It displays defaultRate's components together with customRate.
     */
    RateComponentList rateComponents = null;
    /**
     * Center editor; buildRateEditorContent also hands it to rates as the rate editor.
     */
    private RateDetailPanel rateDetails = null;
    /**
     * Both popups are created lazily on the first popup request and then reused, with their items
     * shown or hidden on each show call.
     */
    private RatePopup ratePopup = null;
    private RateComponentPopup rateComponentPopup = null;
    /**
     * Holds the two lists; initApplication and startApplication both reset its divider to halfway.
     */
    private JSplitPane rateComponentsSplit = null;

    private JButton refreshButton, newButton, deleteButton, filterButton;
    private JLabel rateFilterLabel;
    private JPanel mainSplit;
    /**
     * Rate stored under CUSTOM_COMPONENTS_RATE; initApplication creates an empty one when
     * retrieval throws or returns null. pasteRateComponent uses it as the second naming scope.
     */
    private Rate customRate = null;
    /**
     * Built once by getApplicationToolBar and returned from the cache afterwards.
     */
    private JToolBar toolbar = null;
    private EasApplication easApplication;
    /**
     * Last value given to setRateSelectionEnabled; starting at true means a first call with true
     * sends no editing event.
     */
    private boolean lastChange = true;
    /**
     * Cleared after the first rate made through createRate, so the detail split pane is adjusted
     * only once per instance.
     */
    private boolean firstCreation = true;

    /**
     * Static, so it is shared by every instance. It holds either a Rate or a RateComponent, and
     * each popup checks the runtime type to decide whether Paste is offered.
     */
    public static CopySupport clipboard = null;

    /**
     * Reserved rate name: initApplication retrieves it and rateNameIllegal rejects it in any
     * letter case.
     */
    public static final String CUSTOM_COMPONENTS_RATE = "CustomComponents";

    /**
     * Built-in component templates; these English names are placeholders that initApplication
     * replaces with lexicon text on each refresh. Being static, they are shared by all instances.
     */
    private static FixedFee defaultFixedFee = new FixedFee("Fixed Fee");
    private static FlatFeePerUnit defaultFlatFeePerUnit = new FlatFeePerUnit("Flat Fee Per Unit");
    private static ScheduledFeePerUnit defaultScheduledFeePerUnit = new ScheduledFeePerUnit("Scheduled Fee Per Unit");
    private static DemandCharge defaultDemandCharge = new DemandCharge("Demand Charge");
    private static ScheduledDemandCharge defaultScheduledDemandCharge = new ScheduledDemandCharge("Scheduled Demand Charge");
    private static Ratchet defaultRatchet = new Ratchet("Ratchet");
    private static HistoricalRatchet defaultHistoricalRatchet = new HistoricalRatchet("Historical Ratchet");
    private static ChoiceComponent defaultChoiceComponent = new ChoiceComponent("Choice Component");
    private static CombinationPercentageFee defaultCombinationPercentageFee = new CombinationPercentageFee("Combination Percentage Fee");

    /**
     * The order of this array is the order of defaultRate's initial components.
     */
    private static RateComponent[] defaultRateComponents = {defaultFixedFee, defaultFlatFeePerUnit, defaultDemandCharge,
                                                        defaultRatchet, defaultHistoricalRatchet, defaultCombinationPercentageFee,
                                                        defaultChoiceComponent, defaultScheduledFeePerUnit, defaultScheduledDemandCharge};

    /**
     * Static template rate listing every component type offered. initApplication appends custom
     * types it does not yet hold, and RateComponentPopup hides Delete for any instance found in
     * it.
     */
    static Rate defaultRate = new Rate(defaultRateComponents);


    /**
     * Creates an application component to create and edit rates.
     * @param easApplication The application that is running the component
     */
    public CreateARateApplication(EasApplication easApplication)
    {
        // Must be set before getApplicationContent, which queues icons on the application.
        this.easApplication = easApplication;
        setLayout(new BorderLayout());
        // Builds every child widget; rates, rateComponents, rateDetails and the split are non-null
        // only after this line.
        add(getApplicationContent(), BorderLayout.CENTER);
    }

    /**
     * Loads an image from the given source.
     * @param source The icon image file name
     * @return The loaded image
     */
    public Image loadImage(String source)
    {
        return easApplication.loadImage(source);
    }

    /**
     * Gets an image for the given database object type.
     * @param ordinal The icon image type
     * @return An image for the given type
     */
    public Image getIconImage(int ordinal)
    {
        return easApplication.getIconImage(ordinal);
    }

    /**
     * Initializes the application.
     * @param refreshClient if true, the rate and rate component lists are initialized
     */
    public final void initApplication(boolean refreshClient)
    {
        // Same as the two-argument form with finalEntry true.
        initApplication(refreshClient, true);
    }

    /**
     * Initializes the application.
     * @param refreshClient if true, the rate and rate component lists are initialized
     * @param finalEntry passed on to the refresh of the rate list
     */
    public final void initApplication(boolean refreshClient, boolean finalEntry)
    {
        // With refreshClient false the call changes nothing.
        if (refreshClient)
        {
            Lexicon lex = BEasApplet.lex;

            // The list is bound to the session before it fetches data.
            rates.init(easApplication.getSession());
            rates.refreshData(finalEntry);
            rates.setEnabled(true);

            // A failed retrieval is only logged; the null check below then supplies an empty rate
            // of the reserved name.
            try
            {
                customRate = EasCostClient.retrieveRate(easApplication.getSession(), CUSTOM_COMPONENTS_RATE);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (customRate == null)
            {
                customRate = new Rate(CUSTOM_COMPONENTS_RATE);
            }

            // The table maps a lexicon key to a class name. Each class is instantiated
            // reflectively and appended to defaultRate only when no component already there has
            // the same getType(). Because defaultRate is static, a second initialization (for
            // example from the refresh button) finds the types already present and adds nothing
            // twice.
            Hashtable hashtable = EasCostClient.loadUnlockedCustomRateComponents(easApplication.getSession());
            Enumeration enumeration = hashtable.keys();
            while(enumeration.hasMoreElements())
            {
                try
                {
                    String key = (String) enumeration.nextElement();
                    // A class that cannot be loaded, instantiated or cast throws here; the
                    // exception is caught per entry, so the remaining entries still load.
                    RateComponent rateComponent = (RateComponent)Class.forName((String)hashtable.get(key)).newInstance();
                    RateComponent[] registeredComponents = defaultRate.getRateComponents();
                    // Set to true when a matching type is found; the component is added only while
                    // it stays false.
                    boolean add = false;
                    if (registeredComponents != null)
                    {
                        for (int i = 0; i < registeredComponents.length; i++)
                        {
                            if (registeredComponents[i].getType().equals(rateComponent.getType()))
                            {
                                add = true;
                                break;
                            }
                        }
                    }
                    if (!add)
                    {
                        // The component's display name is the lexicon text for its key.
                        rateComponent.setName(lex.getText(key));
                        defaultRate.addRateComponent(rateComponent);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // The component list receives both rates before its own init runs.
            rateComponents.setRate(defaultRate);
            rateComponents.setCustomRate(customRate);
            rateComponents.init(easApplication.getSession());
            // Names are reset from the lexicon on every initialization, after the list has been
            // handed defaultRate.
            defaultFixedFee.setName(lex.getText("fixedFee"));
            defaultFlatFeePerUnit.setName(lex.getText("flatFeePerUnit"));
            defaultScheduledFeePerUnit.setName(lex.getText("scheduledFeePerUnit"));
            defaultDemandCharge.setName(lex.getText("demandCharge"));
            defaultScheduledDemandCharge.setName(lex.getText("scheduledDemandCharge"));
            defaultRatchet.setName(lex.getText("ratchet"));
            defaultHistoricalRatchet.setName(lex.getText("historicalRatchet"));
            defaultCombinationPercentageFee.setName(lex.getText("combinationPercentageFee"));
            defaultChoiceComponent.setName(lex.getText("choiceComponent"));
            rateComponents.setEnabled(true);

            rateDetails.init(easApplication.getSession());

            // Guards the case where initialization runs before the split was built.
            if (rateComponentsSplit != null)
            {
                rateComponentsSplit.setDividerLocation(0.5);
            }
        }
    }

    /**
     * Starts the application.
     */
    public void startApplication()
    {
        // Only repositions the divider; no data is loaded here.
        if (rateComponentsSplit != null)
        {
            rateComponentsSplit.setDividerLocation(0.5);
        }
    }

    /**
     * Creates and returns the toolbar for the application.
     * @return The "Create a Rate" toolbar
     */
    public JToolBar getToolBar()
    {
        // Each code picks one button in getApplicationToolBar's switch, in array order: refresh,
        // new rate, delete rate.
        return getApplicationToolBar(new int[] {17, 29, 16});
    }

    /**
     * Create and return the toolbar for the application.
     * @param config The toolbar buttons configuration
     * @return A toolbar
     */
    private JToolBar getApplicationToolBar(int[] config)
    {
        // Once built, the cached toolbar is returned and a different config is ignored.
        if (toolbar != null)
        {
            return toolbar;
        }

        toolbar = new JToolBar();
        toolbar.setFloatable(false);
        Lexicon lex = BEasApplet.lex;
    
        // A code with no matching case adds nothing.
        for (int i=0; i<config.length; i++)
        {
            switch (config[i])
            {
                case 17:
                    // A separator follows the refresh button so it stands apart from the rate
                    // buttons.
                    refreshButton = new EasButton(this, 17, lex.getText("refresh"));
                    refreshButton.addActionListener(this);
                    toolbar.add(refreshButton);
                    toolbar.addSeparator();
                    break;
                
                case 29:
                    // This button is given an array of two image codes rather than one.
                    newButton = new EasButton(this, new int[] {306, 29}, lex.getText("newRate"));
                    newButton.addActionListener(this);
                    toolbar.add(newButton);
                    break;
                    
                case 16:
                    deleteButton = new EasButton(this, 16, lex.getText("deleteRate"));
                    deleteButton.addActionListener(this);
                    toolbar.add(deleteButton);
                    break;
            }
        }
        return toolbar;
    }

    /**
     * Queues all icons on every call, but builds the layout only the first time; later calls
     * return the same panel.
     */
    private JComponent getApplicationContent()
    {
        // Each image path is registered under an integer code that EasButton calls use; the filter
        // button below asks for 311, queued here with filter.png.
        easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/comboPerFee.png", 301);
        easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/demandCharge.png", 302);
        easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/flatFee.png", 303);
        easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/flatFeePerUnit.png", 304);
        easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/historicalRatchet.png", 316);
        easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/ratchet.png", 305);
        easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/rate.png", 306);
        easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/schedule.png", 307);
        easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/compositeSchedule.png", 308);
        easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/intersectionSchedule.png", 309);
        easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/unionSchedule.png", 310);
        easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/filter.png", 311);
        easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/startTime.png", 312);
        easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/endTime.png", 313);
        easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/arrowUp.png", 314);
        easApplication.queueIconImage("/com/tridium/eas/cost/ui/images/arrowDown.png", 315);

        if (mainSplit == null)
        {
            Lexicon lex = BEasApplet.lex;

            // The rates list must exist before buildRateEditorContent runs, because that method
            // calls rates.setRateEditor; building the top of the split first ensures this.
            mainSplit = new JPanel(new BorderLayout(), false);
            rateComponentsSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            rateComponentsSplit.setDividerSize(4);
            rateComponentsSplit.setTopComponent(buildAvailableRatesContents(lex));
            rateComponentsSplit.setBottomComponent(buildAvailableRateComponentsContents(lex));
            mainSplit.add(rateComponentsSplit, BorderLayout.WEST);
            mainSplit.add(buildRateEditorContent(), BorderLayout.CENTER);
        }
        return mainSplit;
    }

    private JComponent buildAvailableRatesContents(Lexicon lex)
    {
        // Single selection: copy, delete and the editor each work on one selected rate.
        rates = new RateList(this);
        rates.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The popup opens only while the list is enabled, so it is unavailable while
        // setRateSelectionEnabled(false) is in force; a row index of zero or more tells the popup
        // a rate is selected.
        rates.setPopupHandler(new ListPopupHandler()
        {
            public void openPopup(Object source, int selectedRow, int x, int y)
            {
                if (rates.isEnabled())
                {
                    if (ratePopup == null)
                    {
                        Lexicon lex = BEasApplet.lex;
                        ratePopup = new RatePopup(CreateARateApplication.this, lex);
                    }
                    ratePopup.show(rates, selectedRow >= 0, x, y);
                }
            }
        });
        // A key listener built with this application as its argument.
        rates.addKeyListener(new CreateARateApplicationRateKeyListener(this));

        JPanel panel = new JPanel(new BorderLayout(), false);

        // The filter button lives above the list, with a label beside it that starts as the
        // all-rates text; the label is handed to FilterRateDialog.
        filterButton = new EasButton(this, 311, lex.getText("filterRates"));
        filterButton.addActionListener(this);
        JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT), false);
        filterPanel.add(filterButton);
        rateFilterLabel = new JLabel(lex.getText("allRates"));
        filterPanel.add(rateFilterLabel);
        panel.add(filterPanel, BorderLayout.NORTH);
        panel.add(new JScrollPane(rates), BorderLayout.CENTER);
        return panel;
    }

    private JComponent buildAvailableRateComponentsContents(Lexicon lex)
    {
        // Mirrors the rates list: single selection, a popup gated on the enabled state, a key
        // listener and a double-click listener.
        rateComponents = new RateComponentList(this);
        rateComponents.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        rateComponents.setPopupHandler(new ListPopupHandler()
        {
            public void openPopup(Object source, int selectedRow, int x, int y)
            {
                if (rateComponents.isEnabled())
                {
                    if (rateComponentPopup == null)
                    {
                        Lexicon lex = BEasApplet.lex;
                        rateComponentPopup = new RateComponentPopup(CreateARateApplication.this, lex);
                    }
                    // A row index of zero or more is passed as the selection flag that decides
                    // whether Add and Copy appear.
                    rateComponentPopup.show(rateComponents, selectedRow >= 0, x, y);
                }
            }
        });
        rateComponents.addKeyListener(new CreateARateApplicationRateComponentKeyListener(this));
        rateComponents.addMouseListener(new CreateARateApplicationRateComponentDoubleClickListener(this));

        JPanel panel = new JPanel(new BorderLayout(), false);
        panel.add(new JLabel("  "+lex.getText("availableComponents")), BorderLayout.NORTH);
        panel.add(new JScrollPane(rateComponents), BorderLayout.CENTER);
        return panel;
    }

    private JComponent buildRateEditorContent()
    {
        Lexicon lex = BEasApplet.lex;
        // The detail panel receives this application twice, plus the lexicon.
        rateDetails = new RateDetailPanel(this, this, lex);
        rates.setRateEditor(rateDetails);
        return rateDetails;
    }

    /**
     * Enables or disables the rate selection controls and notifies the application
     * when editing starts or stops.
     * @param enabled If true, rate selection is enabled, otherwise it is disabled
     */
    public void setRateSelectionEnabled(boolean enabled)
    {
        // An event fires only when the state flips: two calls with false in a row send one
        // editingStarted, and a following true sends one editingStopped.
        if (enabled != lastChange)
        {
            EventObject ev = new EventObject(this);
            // easApplication must also implement EasEditorListener, or these casts throw
            // ClassCastException.
            if (enabled)
            {
                ((EasEditorListener)easApplication).editingStopped(ev);
            }
            else
            {
                ((EasEditorListener)easApplication).editingStarted(ev);
            }
        }
        lastChange = enabled;
        // Toggles the rate list, new, delete and filter controls; the refresh button is never
        // disabled here.
        rates.setEnabled(enabled);
        newButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
        filterButton.setEnabled(enabled);
        rateFilterLabel.setEnabled(enabled);
    }

    /**
     * Saves the rate.
     * @param rate The rate to save
     */
    public void saveRate(Rate rate)
    {
        // Saving is delegated entirely to the rate list.
        rates.saveRate(rate);
    }

    /**
     * Saves a renamed rate and re-loads available rates.
     * @param rate The rate to save
     * @param newName The new rate name
     */
    public void renameRateAndSave(Rate rate, String newName)
    {
        // The list is told about the rename before the rate object takes the new name. The rate is
        // then saved, the list reloaded and the rate reselected by its new name.
        rates.renameRate(rate, newName);
        rate.setName(newName);
        saveRate(rate);
        rates.refreshData(false);
        rates.setSelectedValue(rates.getRateObject(newName), true);
    }

    /**
     * Reloads the current rate.
     */
    public void reloadRate()
    {
        rates.reloadRate();
    }

    /**
     * Implementation of the standard <code>actionPerformed</code> with
     * code for the <code>JButton</code> buttons included.
     * @param ev The <code>ActionEvent</code> that triggered this call.
     */
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();

        // Only JButton sources are handled; other action sources are ignored.
        if (source instanceof JButton)
        {
            buttonPressed((JButton) source);
        }
    }

    private void buttonPressed(JButton button)
    {
        // Refresh re-enables selection first, which sends editingStopped if editing was active. It
        // then reloads the rate, refreshes the detail panel and reinitializes with finalEntry
        // false.
        if (button == refreshButton)
        {
            setRateSelectionEnabled(true);
            reloadRate();
            if (rateDetails != null)
            {
                rateDetails.doRefresh();
            }
            initApplication(true, false);
        }
        else if (button == newButton)
        {
            createRate();   
        }
        else if (button == deleteButton)
        {
            deleteRate();
        }
        else if (button == filterButton)
        {
            filterRates();
        }
    }

    final void createRate()
    {
        Lexicon lex = BEasApplet.lex;
        // A null result from the dialog ends the method without any change.
        Rate newRate = NewRateDialog.getNewRate(easApplication.getSession(), this, lex);
        if (newRate != null)
        {
            // Illegal names are rejected before the duplicate check; see rateNameIllegal for the
            // rules.
            if (rateNameIllegal(newRate.getName()))
            {
                JOptionPane.showMessageDialog(this, newRate.getName() + " " + lex.getText("illegalRateName"),
                                              lex.getText("rateNameError"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Passing newRate itself means only other rate objects with the same name count as
            // duplicates.
            if (rateNameAlreadyExists(newRate, newRate.getName()))
            {
                JOptionPane.showMessageDialog(this, newRate.getName() + " " + lex.getText("rateAlreadyExists"),
                                              lex.getText("rateNameError"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Save, reload, then select by name so the new rate opens in the editor.
            saveRate(newRate);
            rates.refreshData(false);
            rates.setSelectedValue(rates.getRateObject(newRate.getName()), true);
            // The split pane adjustment runs once per instance, on the first successful creation.
            if (firstCreation)
            {
                rateDetails.adjustSplitPane();
                firstCreation = false;
            }
        }
    }

    final void deleteRate()
    {
        // Nothing happens when no rate is selected.
        Rate rate = rates.getSelectedRate();
        if (rate != null)
        {
            Lexicon lex = BEasApplet.lex;
            int response = JOptionPane.showConfirmDialog(this, lex.getText("deleteWarning") + "\n\"" + rate.getName() + "\"?",
                                                         lex.getText("confirmDelete"), JOptionPane.YES_NO_OPTION);
            // OK_OPTION has the same value as YES_OPTION, so answering Yes confirms the delete.
            if (response == JOptionPane.OK_OPTION)
            {
                rates.deleteRate(rate);
                rates.refreshData(false);
            }
        }
    }

    final void copyRate()
    {
        Rate rate = rates.getSelectedRate();
        if (rate != null)
        {
            // Replaces whatever the clipboard held, including a component, which makes the rate
            // popup offer Paste and the component popup stop offering it.
            clipboard = (Rate) rate.newCopy();
        }
    }

    final void pasteRate()
    {
        // Each paste works on a fresh newCopy of the clipboard entry rather than on the entry
        // itself.
        Rate newRate = (Rate) clipboard.newCopy();
        if (newRate != null)
        {
            // The pasted name is made unique among saved rates: if "Peak" exists it becomes
            // "Peak_1", and if that also exists, "Peak_2".
            newRate.setName(getNextAvailableRateName(newRate, newRate.getName()));
            saveRate(newRate);
            rates.refreshData(false);
            rates.setSelectedValue(rates.getRateObject(newRate.getName()), true);
        }
    }

    private void filterRates()
    {
        Lexicon lex = BEasApplet.lex;
        // The dialog receives the list and the filter label; whatever array it returns replaces
        // the list's contents.
        Rate[] filteredRates = FilterRateDialog.getFilteredRates(easApplication.getSession(), this, lex, rates, rateFilterLabel);
        rates.refreshData(filteredRates);
    }

    private void saveRateComponent(RateComponent rateComponent)
    {
        rateComponents.saveRateComponent(rateComponent);
    }

    final void deleteRateComponent()
    {
        // The selected value may be a plain component or a ChoiceComponentChild wrapper.
        RateComponent rateComponent = (RateComponent)rateComponents.getSelectedValue();
        if (rateComponent != null)
        {
            Lexicon lex = BEasApplet.lex;
            int response = JOptionPane.showConfirmDialog(this, lex.getText("deleteWarning") + "\n\"" + rateComponent.getName() + "\"?",
                                                         lex.getText("confirmDelete"), JOptionPane.YES_NO_OPTION);
            if (response == JOptionPane.OK_OPTION)
            {
                // A child is removed from its parent choice component instead of from the list's
                // own store; both paths then refresh the list.
                if (rateComponent instanceof ChoiceComponentChild)
                {
                    ((ChoiceComponent)(((ChoiceComponentChild)rateComponent).getParentRateComponent())).removeRateComponent(rateComponent);
                }
                else
                {
                    rateComponents.deleteRateComponent(rateComponent);
                }
                rateComponents.refreshData();
            }
        }
    }

    final void copyRateComponent()
    {
        RateComponent rateComponent = (RateComponent)rateComponents.getSelectedValue();
        if (rateComponent != null)
        {
            // A child is unwrapped so the clipboard holds the inner component, not the wrapper.
            if (rateComponent instanceof ChoiceComponentChild)
            {
                rateComponent = ((ChoiceComponentChild)rateComponent).getRateComponent();
            }
            clipboard = (RateComponent) rateComponent.newCopy();
        }
    }

    final void pasteRateComponent()
    {
        // The copy is unwrapped in case it is a choice child, matching what copyRateComponent
        // stores.
        RateComponent newRateComponent = (RateComponent)clipboard.newCopy();
        if (newRateComponent instanceof ChoiceComponentChild)
        {
            newRateComponent = ((ChoiceComponentChild)newRateComponent).getRateComponent();
        }
        if (newRateComponent != null)
        {
            //append a fresh suffix only if the name did not already get one from the default rate
            boolean appendOnce = !componentNameAlreadyExists(defaultRate.getRateComponents(), newRateComponent.getName());
            // Naming runs in two scopes. For "Ratchet", which the default rate holds, the first
            // scope gives "Ratchet_1" and appendOnce is false, so a clash in customRate rewrites
            // only the suffix (up to "Ratchet_2"). For "MyFee", absent from the default rate, the
            // first scope keeps it and a clash in customRate gives "MyFee_1". Either way the
            // second stage rewrites a suffix only when one is already there.
            String newName = getNextAvailableComponentName(defaultRate, newRateComponent.getName(), true);
            newRateComponent.setName(getNextAvailableComponentName(customRate, newName, appendOnce));
            // Saved into the component list's store, then the list is reloaded.
            saveRateComponent(newRateComponent);
            rateComponents.refreshData();
        }
    }

    final void addRateComponent()
    {
        RateComponent rateComponent = (RateComponent)rateComponents.getSelectedValue();
        // Choice children are unwrapped so the inner component is what gets added.
        if (rateComponent instanceof ChoiceComponentChild)
        {
            rateComponent = ((ChoiceComponentChild)rateComponent).getRateComponent();
        }
        // A missing selection passes null, which the public overload ignores.
        addRateComponent(rateComponent);
    }

    /**
     * Add rate component to selected rate.
     * @param rateComponent The rate component to be added to current rate
     */
    public void addRateComponent(RateComponent rateComponent)
    {
        // Nothing is added without both a selected rate and a component.
        Rate rate = rates.getSelectedRate();
        if (rate != null && rateComponent != null)
        {
            // A copy is added, named uniquely within the selected rate: adding "Demand Charge" to
            // a rate that already has one gives "Demand Charge_1".
            RateComponent newComponent = (RateComponent)rateComponent.newCopy();
            newComponent.setName(getNextAvailableComponentName(rate, newComponent.getName(), true));
            rate.addRateComponent(newComponent);
            // The editor is reloaded with the rate, notified of the change and made to select the
            // new component, in that order.
            rateDetails.setRateEditorValue(rate);
            rateDetails.handleRateChange(false);
            rateDetails.setSelectedRateComponent(newComponent);
        }
    }

    /**
     * Adds a copy of the given rate component as a child of the given choice component
     * of the selected rate.
     * @param choiceComponent The choice component to add the child to
     * @param defRateComponent The rate component to copy
     */
    public void addChoiceComponentChild(ChoiceComponent choiceComponent, RateComponent defRateComponent)
    {
        Rate rate = rates.getSelectedRate();
        if (rate != null &&
            choiceComponent != null &&
            defRateComponent != null &&
            !(defRateComponent instanceof CombinationPercentageFee)) //combination percentage fees are not allowed as children
        {
            RateComponent newComponent = (RateComponent)defRateComponent.newCopy();
            // Uniqueness is checked only among this choice component's children, not across the
            // whole rate.
            newComponent.setName(getNextAvailableComponentName(choiceComponent, newComponent.getName(), true));
            // The wrapper returned here, not the raw copy, is what the editor selects.
            ChoiceComponentChild newChild =  choiceComponent.addRateComponent(newComponent);
            rateDetails.setRateEditorValue(rate);
            rateDetails.handleRateChange(false);
            rateDetails.setSelectedRateComponent(newChild);
        }
    }

    /**
     * Sets the reordered rate components on the selected rate and selects the given component.
     * @param selectedComponent the component to be selected in the new list
     * @param newComponents the reordered rate components list
     */
    public void componentsReordered(RateComponent selectedComponent, RateComponent[] newComponents)
    {
        Rate rate = rates.getSelectedRate();
        if (rate != null &&
            selectedComponent != null)
        {
            // The given array replaces the rate's component list wholesale before the editor is
            // refreshed.
            rate.setRateComponents(newComponents);
            rateDetails.setRateEditorValue(rate);
            rateDetails.handleRateChange(false);
            rateDetails.setSelectedRateComponent(selectedComponent);
        }
    }


    /**
     * Rejects null, empty, any name containing one of the listed characters, and the reserved
     * custom-components name in any case. For example, "a/b" and "customcomponents" are illegal,
     * while "Peak Rate" is allowed.
     */
    public boolean rateNameIllegal(String newName)
    {
        if(newName == null) return true;
        if(newName.length() <= 0) return true;
        else
        {
            if(newName.indexOf("\\") >= 0) return true;
            if(newName.indexOf("|") >= 0) return true;
            if(newName.indexOf(";") >= 0) return true;
            if(newName.indexOf("/") >= 0) return true;
            if(newName.indexOf("?") >= 0) return true;
            if(newName.indexOf(":") >= 0) return true;
            if(newName.indexOf("@") >= 0) return true;
            if(newName.indexOf("&") >= 0) return true;
            if(newName.indexOf("+") >= 0) return true;
            if(newName.indexOf("$") >= 0) return true;
            if(newName.indexOf(",") >= 0) return true;
            if(newName.equalsIgnoreCase(CreateARateApplication.CUSTOM_COMPONENTS_RATE)) return true;
        }
        return false;
    }

    /**
     * Compares names case-sensitively and skips the object passed in, so a rate never clashes with
     * itself. A null rate array counts as no clash.
     */
    public boolean rateNameAlreadyExists(Rate newRate, String newName)
    {
        Rate [] allRates = rates.getRates();
        if (allRates == null)
            return false;
        for (int i = 0; i < allRates.length; i++)
        {
            if ((allRates[i].getName().equals(newName)) && (allRates[i] != newRate))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive match; a null array means no clash.
     */
    private static boolean componentNameAlreadyExists(RateComponent[] rateComponents, String newName)
    {
        if (rateComponents == null)
        {
            return false;
        }
        for (int i=0; i < rateComponents.length; i++)
        {
            if (rateComponents[i].getName().equals(newName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The first clash appends "_1" when appendOnce is true. Each later clash replaces everything
     * after the last underscore with the counter, so "Fee" becomes "Fee_1" and then "Fee_2". With
     * appendOnce false the name must already contain an underscore, since lastIndexOf would return
     * -1 and substring would then throw.
     */
    private static String getNextAvailableComponentName (Rate rate, String name, boolean appendOnce)
    {
        int x = 1;
        while(componentNameAlreadyExists(rate.getRateComponents(), name))
        {
            if (appendOnce)
            {
                name = new StringBuffer().append(name).append("_").append(x).toString();
                appendOnce = false;
            }
            else
            {
                int temp = name.lastIndexOf('_');
                name = new StringBuffer().append(name.substring(0, temp)).append("_").append(x).toString();
            }
            x++;
        }
        return name;
    }

    /**
     * Same suffix logic as the Rate overload, scoped to a choice component's children.
     */
    private static String getNextAvailableComponentName (ChoiceComponent choiceRateComponent, String name, boolean appendOnce)
    {
        int x = 1;
        while(componentNameAlreadyExists(choiceRateComponent.getRateComponents(), name))
        {
            if (appendOnce)
            {
                name = new StringBuffer().append(name).append("_").append(x).toString();
                appendOnce = false;
            }
            else
            {
                int temp = name.lastIndexOf('_');
                name = new StringBuffer().append(name.substring(0, temp)).append("_").append(x).toString();
            }
            x++;
        }
        return name;
    }

    /**
     * Always appends on the first clash, so "Base_1" that already exists becomes "Base_1_1" and
     * then "Base_1_2". Clashes are checked against all saved rates except the object itself.
     */
    private String getNextAvailableRateName (Rate rate, String name)
    {
        int x = 1;
        boolean appendOnce = true;
        while(rateNameAlreadyExists(rate, name))
        {
            if (appendOnce)
            {
                name = new StringBuffer().append(name).append("_").append(x).toString();
                appendOnce = false;
            }
            else
            {
                int temp = name.lastIndexOf('_');
                name = new StringBuffer().append(name.substring(0, temp)).append("_").append(x).toString();
            }
            x++;
        }
        return name;
    }

    /**
     * Client application closing, prompt to save any unsaved changes.
     */
    public void stopApplication()
    {
        // Prompts only when the detail panel reports unsaved changes.
        if (rateDetails != null &&
            rateDetails.unsavedChangesExist())
        {
            Lexicon lex = BEasApplet.lex;
            // The dialog has a null parent rather than this panel. Yes applies the changes; No and
            // Cancel both leave them unapplied.
            int result = JOptionPane.showConfirmDialog(null, lex.getText("saveChangesTo") + " " + lex.getText("createArate") + "?",
                                                       lex.getText("saveChanges") + "?", JOptionPane.YES_NO_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION)
            {
                rateDetails.applyChanges();
            }
        }
    }

    /**
     * The four items are built once and inserted or removed on each show, so the visible order
     * stays Add, Copy, Paste, Delete.
     */
    private class RateComponentPopup extends EasPopupMenu
    {
        private EasPopupMenuItem addItem = null;
        private EasPopupMenuItem copyItem = null;
        private boolean addItemShowing = false;
        private EasPopupMenuItem pasteItem = null;
        private boolean pasteItemShowing = false;
        private EasPopupMenuItem deleteItem = null;
        private boolean deleteItemShowing = false;
        private Lexicon lex = null;
        private final CreateARateApplication application;

        public RateComponentPopup(CreateARateApplication application, Lexicon lex)
        {
            this.application = application;
            this.lex = lex;
            // The integer given to each item is the command that processCommand dispatches on.
            addItem = new EasPopupMenuItem(lex.getText("addRateComponent"), 0, null);
            copyItem = new EasPopupMenuItem(lex.getText("copy"), 1, null);
            pasteItem = new EasPopupMenuItem(lex.getText("Paste"), 2, null);
            deleteItem = new EasPopupMenuItem(lex.getText("deleteRateComponent"), 3, null);
        }

        /**
         * Commands 0 to 3 match the constructor; any other value throws.
         */
        protected void processCommand(int command, Object userData)
        {
            switch (command)
            {
                case 0: //add...
                    application.addRateComponent();
                    break;
                case 1: //copy
                    application.copyRateComponent();
                    break;
                case 2: //paste...
                    application.pasteRateComponent();
                    break;
                case 3: //delete
                    application.deleteRateComponent();
                    break;
                default: throw new IllegalArgumentException();
            }
        }

        public void show(Component parent, boolean selected, int x, int y)
        {
            boolean boolSelected = selected;
            // Paste is offered only when the shared clipboard holds a component, not a rate.
            boolean copyPasteable = (clipboard != null &&
                                     clipboard instanceof RateComponent);
            // Starts true, so with no selection Delete stays offered; it is cleared only for a
            // component found in defaultRate.
            boolean deleteable = true;
            RateComponent rateComponent = (RateComponent)application.rateComponents.getSelectedValue();
            if (rateComponent != null)
            {
                RateComponent[] defRateComponents = defaultRate.getRateComponents();
                for (int i=0; i < defRateComponents.length; i++)
                {
                    // Identity, not name, decides: only the template instances themselves,
                    // including custom types merged in by initApplication, are protected from
                    // deletion.
                    if (rateComponent == defRateComponents[i])
                    {
                        deleteable = false;
                        break;
                    }
                }
            }

            // Add and Copy appear together, only while a row is selected, at the top of the menu.
            if (boolSelected && !addItemShowing)
            {
                addItem.addActionListener(this);
                copyItem.addActionListener(this);
                insert(addItem, 0);
                insert(copyItem, 1);
                revalidate();
                addItemShowing = true;
            }
            else if (addItemShowing && !boolSelected)
            {
                remove(addItem);
                remove(copyItem);
                revalidate();
                addItemShowing = false;
            }

            if (copyPasteable && !pasteItemShowing)
            {
                pasteItem.addActionListener(this);
                // Paste goes after Add and Copy when they are present, otherwise first.
                if (addItemShowing)
                {
                    insert(pasteItem, 2);
                }
                else
                {
                    insert(pasteItem, 0);
                }
                revalidate();
                pasteItemShowing = true;
            }
            else if (pasteItemShowing && !copyPasteable)
            {
                remove(pasteItem);
                revalidate();
                pasteItemShowing = false;
            }

            if (deleteable && !deleteItemShowing)
            {
                // Delete is appended, so it always comes last.
                add(deleteItem);
                revalidate();
                deleteItemShowing = true;
            }
            else if (deleteItemShowing && !deleteable)
            {
                remove(deleteItem);
                revalidate();
                deleteItemShowing = false;
            }

            // An empty menu is never shown.
            if (addItemShowing || pasteItemShowing || deleteItemShowing)
            {
                super.show(parent, x, y);
            }
        }
    }

    /**
     * Same show-and-hide scheme as RateComponentPopup, with the item order New, Delete, Copy,
     * Paste.
     */
    private class RatePopup extends EasPopupMenu
    {
        private EasPopupMenuItem deleteItem = null;
        private boolean deleteItemShowing = false;
        private EasPopupMenuItem addItem = null;
        private boolean addItemShowing = false;
        private EasPopupMenuItem copyItem = null;
        private boolean copyItemShowing = false;
        private EasPopupMenuItem pasteItem = null;
        private boolean pasteItemShowing = false;

        private Lexicon lex = null;
        private final CreateARateApplication application;

        public RatePopup(CreateARateApplication application, Lexicon lex)
        {
            this.application = application;
            this.lex = lex;
            addItem = new EasPopupMenuItem(lex.getText("newRate"), 0, null);
            deleteItem = new EasPopupMenuItem(lex.getText("deleteRate"), 1, null);
            copyItem = new EasPopupMenuItem(lex.getText("copy"), 2, null);
            pasteItem = new EasPopupMenuItem(lex.getText("Paste"), 3, null);
        }

        /**
         * Commands 0 to 3 match the constructor's items; any other value throws.
         */
        protected void processCommand(int command, Object userData)
        {
            switch (command)
            {
                case 0: //new
                    application.createRate();
                    break;
                case 1: //delete...
                    application.deleteRate();
                    break;
                case 2: //copy
                    application.copyRate();
                    break;
                case 3: //paste...
                    application.pasteRate();
                    break;
                default: throw new IllegalArgumentException();
            }
        }

        public void show(Component parent, boolean selected, int x, int y)
        {
            boolean boolSelected = selected;

            // New is always offered, so at least one item is always visible and the menu always
            // opens.
            boolean newable = true;
            // Paste is offered only when the shared clipboard holds a Rate.
            boolean copyPasteable = (clipboard != null &&
                            clipboard instanceof Rate);
            boolean copyable = boolSelected;

            if (newable && !addItemShowing)
            {
                addItem.addActionListener(this);
                insert(addItem, 0);
                revalidate();
                addItemShowing = true;
            }
            else if (addItemShowing && !newable)
            {
                remove(addItem);
                revalidate();
                addItemShowing = false;
            }

            // Delete needs a selected row and sits just after New when New is present.
            if (boolSelected && !deleteItemShowing)
            {
                deleteItem.addActionListener(this);
                if (addItemShowing)
                {
                    insert(deleteItem, 1);
                }
                else
                {
                    insert(deleteItem, 0);
                }
                revalidate();
                deleteItemShowing = true;
            }
            else if (deleteItemShowing && !boolSelected)
            {
                remove(deleteItem);
                revalidate();
                deleteItemShowing = false;
            }

            if (copyable && !copyItemShowing)
            {
                copyItem.addActionListener(this);
                // Copy takes the slot after whichever of New and Delete are present: 2 with both,
                // 0 with neither, 1 with one.
                if (deleteItemShowing &&  addItemShowing)
                {
                    insert(copyItem, 2);
                }
                else if (!deleteItemShowing &&  !addItemShowing)
                {
                    insert(copyItem, 0);
                }
                else
                {
                    insert(copyItem, 1);
                }
                revalidate();
                copyItemShowing = true;
            }
            else if (copyItemShowing && !copyable)
            {
                remove(copyItem);
                revalidate();
                copyItemShowing = false;
            }

            if (copyPasteable && !pasteItemShowing)
            {
                // Paste is appended, so it comes last.
                add(pasteItem);
                revalidate();
                pasteItemShowing = true;
            }
            else if (pasteItemShowing && !copyPasteable)
            {
                remove(pasteItem);
                revalidate();
                pasteItemShowing = false;
            }

            // Shows the menu if any item is present; with New always present this holds on every
            // call.
            if (addItemShowing || deleteItemShowing || copyItemShowing || pasteItemShowing)
            {
                super.show(parent, x, y);
            }
        }
    }
}
