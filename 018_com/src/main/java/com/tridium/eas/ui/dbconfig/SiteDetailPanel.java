/*
 * Provides the Swing editor for one site. It has fields for the site's name, address and floor
 * area, and a tree of the site's meters and data points. Selecting a tree node switches a card to
 * a meter or data point detail form. Edits are written at once into the in-memory Site, Meter and
 * DataPoint objects and recorded in two Tracker instances. applyChanges validates the site fields,
 * then saveGroup persists meters, then data points, then the site itself, firing insert, change or
 * remove events. The initializing flags and the inherited fire-edit-started switch keep
 * programmatic field loads from writing back into the objects or marking the site dirty.
 */
package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.DataPoint;
import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Meter;
import com.tridium.eas.api.Property;
import com.tridium.eas.api.RcSubtype;
import com.tridium.eas.api.RcType;
import com.tridium.eas.api.Site;
import com.tridium.eas.ui.EasApplication;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.ClassSelectionModel;
import com.tridium.eas.ui.widgets.DataEditedEvent;
import com.tridium.eas.ui.widgets.DbObjectValidator;
import com.tridium.eas.ui.widgets.EasButton;
import com.tridium.eas.ui.widgets.EasPopupMenu;
import com.tridium.eas.ui.widgets.EasScrollPane;
import com.tridium.eas.ui.widgets.EasTextField;
import com.tridium.eas.ui.widgets.FilterRootNode;
import com.tridium.eas.ui.widgets.FilterTree;
import com.tridium.eas.ui.widgets.FilterTreeDialog;
import com.tridium.eas.ui.widgets.FilterTreeModel;
import com.tridium.eas.ui.widgets.FilterTreeNode;
import com.tridium.eas.ui.widgets.FilterTreePopupHandler;
import com.tridium.eas.ui.widgets.NumberTextField;
import com.tridium.eas.ui.widgets.RcSubtypeWidget;
import com.tridium.eas.ui.widgets.SiteFilter;
import com.tridium.eas.ui.widgets.TopLevelFilter;
import com.tridium.eas.ui.widgets.UnitComboBox;
import com.tridium.eas.xml.XmlMessage;
import com.tridium.eas.xml.XmlSupport;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.baja.history.BHistoryId;
import javax.baja.naming.SlotPath;
import javax.baja.units.BUnit;
import javax.baja.util.Lexicon;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Implements DocumentListener so the plain site text fields can mark the site dirty through
 * insertUpdate, removeUpdate and changedUpdate. The panel also passes itself to FilterRootNode,
 * and the tree asks it, through allowLoadUserObject and allowShowUserObject, which nodes to load
 * and show.
 */
public class SiteDetailPanel extends GroupDetailPanel implements GroupEditor, DocumentListener, DbObjectValidator
{
//
//  Members.
//

  private JButton addDataPointButton = null;
  private JButton linkDataPointButton = null;
  private JButton addMeterButton = null;
  private JButton delDataPointButton = null;
  private JButton delMeterButton = null;
  private JButton applyButton = null;
  private JButton discardChangesButton = null;
  private JButton delSiteButton = null;
  private JButton newButton = null;
  private UnitComboBox floorAreaUnitComboBox = null;
  private EasTextField nameTextField = null;
  private NumberTextField floorAreaValueTextField = null;
  private EasTextField address1TextField = null;
  private EasTextField address2TextField = null;
  private EasTextField cityTextField = null;
  /**
   * Not private, so other classes in this package can reach it; the state/province verifier is
   * constructed with this panel.
   */
  EasTextField stateProvinceTextField = null;
  private EasTextField zipPostalTextField = null;
  private EasTextField countryTextField = null;
  /**
   * Holds the data points added, updated or removed since the last save. setGroupEditorValue
   * replaces it with a new Tracker on every site change, and saveGroup and reloadGroup clear it.
   */
  private Tracker dpTracker = null;
  /**
   * True from createNewSite until the next saveGroup or setGroupEditorValue. saveGroup uses it to
   * choose an insert event rather than a change event, and siteDataIsValid uses it to force the
   * name uniqueness check.
   */
  private boolean newFlag = false;
  /**
   * Created on the first popup request and then reused, so the inserted or removed item state in
   * the popup carries over between openings.
   */
  private DataPointPopup dataPointPopup = null;
  /**
   * Card layout of this panel itself. It switches between the "show" card (the editor) and the
   * "hide" card (empty), both registered under their lexicon texts.
   */
  private CardLayout layout = null;
  private JPanel dpSelectionPanel = null;
  /**
   * Not private, so package classes such as the delete-key listener can reach it through the
   * panel.
   */
  FilterTree dpTree = null;
  private JLabel dpSourceLabel = null;
  private EasTextField dpDescTextField = null;
  private NumberTextField dpFloorAreaValueTextField = null;
  private UnitComboBox dpFloorAreaUnitComboBox = null;
  private RcSubtypeWidget dpTypeWidget = null;
  private CardLayout dpMeterLayout = null;
  private JPanel dpMeterPanel = null;
  /**
   * Maps log name to device name for logs the server reports as unassigned. It is filled lazily by
   * getAvailableLogs and guarded by synchronizing on the map itself. init and clearLogCache empty
   * it, and applyChanges replaces its contents with this site's availableLogNames.
   */
  private HashMap logCache = new HashMap();
  /**
   * Per-site copy of logCache minus the names of the site's owned data points. null means it must
   * be rebuilt on the next getAvailableLogs call. setGroupEditorValue resets it to null.
   */
  private HashMap availableLogNames = null;
  /**
   * Set while the data point detail fields are filled by code. The field listeners return early
   * when it is set, so loading a data point neither writes back into it nor marks the site dirty.
   */
  private boolean initializingDpValues = false;
  /**
   * Holds the meters added, updated or removed since the last save, with the same lifecycle as
   * dpTracker.
   */
  private Tracker meterTracker = null;
  private JCheckBox mainMeterCheckBox = null;
  private JCheckBox mainDataPointCheckBox = null;
  /**
   * Not private; the scroll-to-focus listener is constructed with this panel.
   */
  EasScrollPane upperPanelScrollPane = null;
  private EasTextField meterNameTextField = null;
  private EasTextField meterDescrTextField = null;
  private NumberTextField meterFloorAreaValueTextField = null;
  private UnitComboBox meterFloorAreaUnitComboBox = null;
  private MeterTypeRadioGroup meterTypeButtonGroup = null;
  /**
   * Counterpart of initializingDpValues for the meter detail fields.
   */
  private boolean initializingMeterValues = false;
  /**
   * Set only while setGroupEditorValue loads the site floor area, so the floor area listener skips
   * updateFloorAreaProperty during that load.
   */
  private boolean initFloorArea = false;
  /**
   * Together with demoMode, caches the license check made by isDemoMode. The check runs once per
   * panel instance.
   */
  private boolean checkDemoMode = false;
  private boolean demoMode = false;
  //
  //  Constants.
  //

  public static final String DATA_POINT_CARD = "showDataPoints";   // Details of a data point
  public static final String METER_CARD = "meterDetail";         // Details of a meter
  public static final String BLANK_CARD = "blank";           // for 'no selected items' in tree

  /**
   * Lazily filled caches of the classes used in the tree-selection tests. Each use site loads the
   * class through classForName the first time it finds the field null.
   */
  static Class dataPointClass;
  static Class meterClass;
  static Class siteClass;

  //
  //  Construction.
  //

  public SiteDetailPanel(ResourceManager rm,
                         EasApplication app,
                         Lexicon lex)
  {
    // The superclass receives the resource manager, application and lexicon; lex, used throughout,
    // comes from the superclass.
    super(rm, app, lex);

    // Edit-started events are held off while the components are built and the empty state is
    // loaded, and are turned back on at the end of the constructor.
    setAllowFireEditStarted(false);

    // The toolbar must exist before setGroupEditorValue(null) runs below, because that path
    // enables newButton.
    buildToolBar();

    // Build our main layout.

    layout = new CardLayout();
    // Two top-level cards: "show" holds the editor and "hide" an empty panel shown when no site is
    // loaded.
    setLayout(layout);

    JPanel showPanel = new JPanel(new BorderLayout(), false);
    add(lex.getText("show"), showPanel);

    JPanel p = new JPanel(new BorderLayout(), false);
    // The variable p is reused below for other panels; this first panel stays as the "hide" card.
    add(lex.getText("hide"), p);

    // Upper panel.

    JPanel upperPanel = new JPanel(new GridBagLayout(), false);

    // Constraints.

    GridBagConstraints gbc = new GridBagConstraints();

    // Row 0 holds the name, address and floor area form, stretched horizontally and not
    // vertically.
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.weighty = 0.0;
    gbc.gridwidth = 2;
    gbc.insets = new Insets(3, 0, 0, 0);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTHEAST;
    upperPanel.add(buildSitePropertiesPanel(), gbc);

    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.weightx = 1.0;
    gbc.weighty = 0.0;
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTHEAST;
    // buildDataPointsPanel creates dpTree and both detail forms. setGroupEditorValue and
    // showDpTreeNodeDetails depend on them, so this must run before the constructor's final
    // setGroupEditorValue call.
    upperPanel.add(buildDataPointsPanel(), gbc);

    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.weightx = 1.0;
    // Only the properties row takes extra vertical space (weighty 1.0), so the two rows above keep
    // their natural heights.
    gbc.weighty = 1.0;
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.NORTHEAST;
    p = new JPanel(new BorderLayout(), false);
    p.setBorder(BorderFactory.createTitledBorder(lex.getText("siteProperties")));
    // The array lists the property names that this panel edits through dedicated fields; it is
    // handed to the inherited properties panel builder.
    p.add(buildGroupPropertiesPanel(new String[] { "addr1", "addr2", "city", "stateprov", "countrycd", "postalcd", "floorarea" }), BorderLayout.CENTER);
    // The preferred height is fixed at 90 pixels while the width keeps the panel's minimum width.
    p.setPreferredSize(new Dimension(p.getMinimumSize().width, 90));
    upperPanel.add(p, gbc);

    upperPanelScrollPane = new EasScrollPane(upperPanel);
    // The viewport background is set to white so any area not covered by the upper panel shows
    // white.
    upperPanelScrollPane.getViewport().setBackground(Color.white);
    showPanel.add(upperPanelScrollPane, BorderLayout.CENTER);



    // Button panel.

    p = new JPanel(new FlowLayout(FlowLayout.CENTER), false);
    applyButton = new JButton(lex.getText("applyChanges"));
    applyButton.setEnabled(false);
    // Both buttons are disabled before applyChanges runs. On a successful save, saveGroup's
    // setGroupIsDirty(false) keeps them disabled.
    applyButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          discardChangesButton.setEnabled(false);
          applyButton.setEnabled(false);
          applyChanges();
        }
      });
    p.add(applyButton);
    discardChangesButton = new JButton(lex.getText("discardChanges"));
    discardChangesButton.setEnabled(false);
    // Discarding delegates to the inherited cancelGroupEditing after both buttons are turned off.
    discardChangesButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          applyButton.setEnabled(false);
          discardChangesButton.setEnabled(false);

          cancelGroupEditing();
        }
      });
    p.add(discardChangesButton);
    showPanel.add(p, BorderLayout.SOUTH);

    // Loading a null site creates dpTracker and meterTracker and shows the "hide" card. Every
    // component must already exist, because this call touches the tree, the properties table and
    // newButton.
    setGroupEditorValue(null);
    // Edit-started events are allowed again only after the empty state has been loaded.
    setAllowFireEditStarted(true);
  }

  /**
   * Appends three groups to the inherited toolbar, separated by separators: site buttons, meter
   * buttons and data point buttons. Every button except "new site" starts disabled.
   * setGroupEditorValue enables the add and link buttons for a loaded site, and tree selection
   * enables the two delete buttons.
   */
  protected void buildToolBar()
  {
    // The superclass contributes its own toolbar items first, so the site buttons follow them.
    super.buildToolBar();

    // New button.

    newButton = new EasButton(getResourceManager(), new int[] { 7, 29 }, lex.getText("createNewSite"));
    newButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          createNewSite();
        }
      });
    getToolBar().add(newButton);

    // Delete button.

    delSiteButton = new EasButton(getResourceManager(), new int[] { 7, 16 }, lex.getText("deleteSite"));
    // Enabled later by setGroupIsDirty, once a site is loaded and the user may update it.
    delSiteButton.setEnabled(false);
    delSiteButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          deleteSite();
        }
      });
    getToolBar().add(delSiteButton);

    getToolBar().addSeparator();


    // Meter Buttons
    addMeterButton = new EasButton(getResourceManager(), new int[] { 26, 29 }, lex.getText("newMeter"));
    addMeterButton.setEnabled(false);
    addMeterButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          addMeter();
        }
      });
    getToolBar().add(addMeterButton);

    delMeterButton = new EasButton(getResourceManager(), new int[] { 26, 16 }, lex.getText("deleteMeter"));
    delMeterButton.setEnabled(false);
    delMeterButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          deleteMeter();
        }
      });
    getToolBar().add(delMeterButton);

    getToolBar().addSeparator();


    addDataPointButton = new EasButton(getResourceManager(), new int[] { 10, 29 }, lex.getText("newDataPoint"));
    addDataPointButton.setEnabled(false);
    addDataPointButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          addDataPoint();
        }
      });
    getToolBar().add(addDataPointButton);

    linkDataPointButton = new EasButton(getResourceManager(), new int[] { 10, 14 }, lex.getText("linkDataPoint"));
    linkDataPointButton.setEnabled(false);
    linkDataPointButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          linkDataPoint();
        }
      });
    getToolBar().add(linkDataPointButton);

    delDataPointButton = new EasButton(getResourceManager(), new int[] { 10, 16 }, lex.getText("deleteDataPoint"));
    delDataPointButton.setEnabled(false);
    delDataPointButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          deleteDataPoint();
        }
      });
    getToolBar().add(delDataPointButton);


    getToolBar().addSeparator();

    // The inherited property buttons go last, after the final separator.
    addPropertiesToolBarButtons();
  }

  //
  //  Misc.
  //

  protected JComponent buildSitePropertiesPanel()
  {
    // Lays out three rows across eleven grid columns: name and first address line; floor area,
    // unit and second address line; then city, state/province, postal code and country. Most
    // fields report edits only through this panel's DocumentListener methods, which mark the site
    // dirty; saveGroup copies their text into the site. The floor area field and unit box are
    // different: they push their values at once into the site property and into the main meters
    // and data points.
    JPanel p = new JPanel(new GridBagLayout(), false);
    p.setBorder(BorderFactory.createTitledBorder(lex.getText("siteDetails")));
    GridBagConstraints gbc = new GridBagConstraints();
    int yPos = 0;

    // Row 0

    gbc.gridy = yPos++;
    gbc.weighty = 0.0;
    gbc.insets = new Insets(3, 3, 0, 0);
    gbc.gridx = 0;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    p.add(new JLabel(lex.getText("name")), gbc);
    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 2;
    gbc.weightx = 1.0;
    gbc.anchor = GridBagConstraints.WEST;
    nameTextField = new EasTextField(15, 32);
    nameTextField.setUseLabelAppearanceWhenDisabled(true);
    nameTextField.getDocument().addDocumentListener(this);
    p.add(nameTextField, gbc);

    gbc.gridx = 3;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0.0;
    gbc.gridwidth = 1;
    gbc.anchor = GridBagConstraints.WEST;
    p.add(new JLabel(lex.getText("address")), gbc);
    gbc.gridx = 4;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 7;
    gbc.weightx = 1.0;
    gbc.anchor = GridBagConstraints.WEST;
    address1TextField = new EasTextField();
    address1TextField.setMaxLength(32);
    address1TextField.setUseLabelAppearanceWhenDisabled(true);
    address1TextField.getDocument().addDocumentListener(this);
    p.add(address1TextField, gbc);

    // Row 1

    gbc.gridy = yPos++;
    gbc.gridx = 0;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.anchor = GridBagConstraints.WEST;
    p.add(new JLabel(lex.getText("floorArea")), gbc);
    gbc.gridx = 1;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1;
    floorAreaValueTextField = new NumberTextField(5);
    floorAreaValueTextField.setAllowNegative(false);
    floorAreaValueTextField.setUseLabelAppearanceWhenDisabled(true);
    // Runs on every keystroke in the floor area field. It writes the floorarea property (except
    // during the initial load), copies the new value to every main meter and main data point, and
    // marks the site dirty. A failure while writing the property is only printed, and the copy to
    // main items still happens.
    floorAreaValueTextField.getDocument().addDocumentListener(new DocumentListener()
      {
        public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
        public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
        public void changedUpdate(DocumentEvent e)
        {
          // Update the building floor area property and set building into dirty state

          try
          {
            if (!initFloorArea) updateFloorAreaProperty();
          }
          catch(EasException eax) { eax.printStackTrace(); }

          setDataPointFloorAreaData();
          setGroupIsDirty(true);
        }
      });
    // The minimum size is pinned to the preferred size so the narrow field does not collapse when
    // the grid is squeezed.
    floorAreaValueTextField.setMinimumSize(floorAreaValueTextField.getPreferredSize());
    p.add(floorAreaValueTextField, gbc);
    gbc.gridx = 2;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.anchor = GridBagConstraints.CENTER;
    floorAreaUnitComboBox =
      new UnitComboBox(new BUnit[] { BUnit.getUnit("square foot"),
                                     BUnit.getUnit("square meter") },
                       lex);
    // A unit change only pushes the unit to the main meters and data points. The floorarea
    // property picks up the new unit the next time updateFloorAreaProperty runs, on a later value
    // edit or in saveGroup.
    floorAreaUnitComboBox.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Update the datapoint floor area data.
          setDataPointFloorAreaData();

          setGroupIsDirty(true);
        }
      });
    p.add(floorAreaUnitComboBox.getPanel(), gbc);
    gbc.gridx = 4;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 7;
    gbc.weightx = 1.0;
    gbc.anchor = GridBagConstraints.WEST;
    address2TextField = new EasTextField();
    address2TextField.setMaxLength(32);
    address2TextField.setUseLabelAppearanceWhenDisabled(true);
    address2TextField.getDocument().addDocumentListener(this);
    p.add(address2TextField, gbc);

    // Row 2

    gbc.gridy = yPos++;
    gbc.gridx = 3;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.anchor = GridBagConstraints.WEST;
    p.add(new JLabel(lex.getText("city")), gbc);
    gbc.gridx = 4;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1;
    gbc.anchor = GridBagConstraints.WEST;
    cityTextField = new EasTextField(10, 32);
    cityTextField.setUseLabelAppearanceWhenDisabled(true);
    cityTextField.getDocument().addDocumentListener(this);
    cityTextField.setMinimumSize(cityTextField.getPreferredSize());
    p.add(cityTextField, gbc);
    gbc.gridx = 5;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.anchor = GridBagConstraints.WEST;
    p.add(new JLabel(lex.getText("stateProvince")), gbc);
    gbc.gridx = 6;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.anchor = GridBagConstraints.WEST;
    stateProvinceTextField = new EasTextField(2, 32);
    stateProvinceTextField.setUseLabelAppearanceWhenDisabled(true);
    stateProvinceTextField.setMinimumSize(stateProvinceTextField.getPreferredSize());
    stateProvinceTextField.getDocument().addDocumentListener(this);
    // Each state/province edit also passes through an input verifier that receives this panel.
    stateProvinceTextField.setInputVerifier(new SiteDetailPanelStateProvinceUpperCaseVerifier(this));
    p.add(stateProvinceTextField, gbc);
    gbc.gridx = 7;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.anchor = GridBagConstraints.WEST;
    p.add(new JLabel(lex.getText("zipPostal")), gbc);
    gbc.gridx = 8;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.anchor = GridBagConstraints.WEST;
    zipPostalTextField = new EasTextField(5, 10);
    zipPostalTextField.setUseLabelAppearanceWhenDisabled(true);
    zipPostalTextField.getDocument().addDocumentListener(this);
    zipPostalTextField.setMinimumSize(zipPostalTextField.getPreferredSize());
    p.add(zipPostalTextField, gbc);
    gbc.gridx = 9;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.anchor = GridBagConstraints.WEST;
    p.add(new JLabel(lex.getText("country")), gbc);
    gbc.gridx = 10;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = 1;
    gbc.anchor = GridBagConstraints.WEST;
    countryTextField = new EasTextField(3, 3);
    countryTextField.setUseLabelAppearanceWhenDisabled(true);
    countryTextField.getDocument().addDocumentListener(this);
    countryTextField.setMinimumSize(countryTextField.getPreferredSize());
    p.add(countryTextField, gbc);

    // A single focus listener instance is shared by every field in this form.
    SiteDetailPanelScrollToFocusListener fl = new SiteDetailPanelScrollToFocusListener(this);

    // Tab order.

    nameTextField.setNextFocusableComponent(address1TextField);
    address1TextField.setNextFocusableComponent(address2TextField);
    address2TextField.setNextFocusableComponent(cityTextField);
    cityTextField.setNextFocusableComponent(stateProvinceTextField);
    stateProvinceTextField.setNextFocusableComponent(zipPostalTextField);
    zipPostalTextField.setNextFocusableComponent(countryTextField);
    countryTextField.setNextFocusableComponent(floorAreaValueTextField);
    floorAreaValueTextField.setNextFocusableComponent(floorAreaUnitComboBox);
    floorAreaUnitComboBox.setNextFocusableComponent(nameTextField);

    nameTextField.addFocusListener(fl);
    address1TextField.addFocusListener(fl);
    address2TextField.addFocusListener(fl);
    cityTextField.addFocusListener(fl);
    stateProvinceTextField.addFocusListener(fl);
    zipPostalTextField.addFocusListener(fl);
    countryTextField.addFocusListener(fl);
    floorAreaValueTextField.addFocusListener(fl);
    floorAreaUnitComboBox.addFocusListener(fl);

    return p;
  }

  /**
   * Get the selected site.
   */
  public Site getSite()
  {
    // The edited group is always a Site on this panel, so the cast holds whenever a value is set;
    // with no site it returns null.
    return (Site)getGroupEditorValue();
  }

  /**
   * Invalidates all group data.
   */
  public void refreshData()
  {
    // After the inherited refresh, the owned data points are reloaded; the true argument is what
    // forces the reload. A load failure is only printed.
    super.refreshData();

    // Force a reload of the site's owned datapoints.

    Site site = getSite();
    if(site != null)
    {
      try { site.loadOwnedDataPoints(true); }
      catch(EasException ex) { ex.printStackTrace(); }
    }
  }

  /**
   * @return all site data.
   */
  protected Set getMyData()
  {
    // Adds the site's owned data points to the inherited set. Linked data points and meters are
    // not added here.
    Set mySet = super.getMyData();
    if(getSite() != null)
    {
      try { addToSet(mySet, getSite().getOwnedDataPoints()); }
      catch(EasException ex) { ex.printStackTrace(); }
    }
    return mySet;
  }

  /**
   * Answers whether the logged-on user has permission to update site
   * data.
   */
  public boolean canUpdate()
  {
    // Updating needs both a loaded site and the same admin-write permission that creating needs.
    return (getSite() != null) && canAdd();
  }

  /**
   * Answers whether the logged-on user has permission to create new
   * sites.
   */
  public boolean canAdd()
  {
    // With no session there is no user to check, so nothing may be added.
    if(getSession() == null) return false;
    return getSession().hasAdminWrite();
  }

  /**
   * A session counts as demo mode when neither license check passes. The result is computed on the
   * first call and cached in demoMode.
   */
  private boolean isDemoMode()
  {
    if(!checkDemoMode)
    {
      demoMode = !Meter.isEasCostLicensed(getSession()) &&
                 !Meter.isEasE2Licensed(getSession());
      checkDemoMode = true;
    }

    return demoMode;
  }

  /**
   * Updates enabled states of components based on the user's permissions.
   */
  public void enforceSecurity()
  {
    // Reapplies the update permission to every editable site field and data point field. The meter
    // detail fields are set instead when a meter node is shown.
    super.enforceSecurity();
    newButton.setEnabled(canAdd());
    dpDescTextField.setEnabled(canUpdate());
    dpFloorAreaValueTextField.setEnabled(canUpdate());
    dpFloorAreaUnitComboBox.setEnabled(canUpdate());
    dpTypeWidget.setEnabled(canUpdate());
    floorAreaUnitComboBox.setEnabled(canUpdate());
    nameTextField.setEnabled(canUpdate());
    floorAreaValueTextField.setEnabled(canUpdate());
    address1TextField.setEnabled(canUpdate());
    address2TextField.setEnabled(canUpdate());
    cityTextField.setEnabled(canUpdate());
    stateProvinceTextField.setEnabled(canUpdate());
    zipPostalTextField.setEnabled(canUpdate());
    countryTextField.setEnabled(canUpdate());
  }


  //
  //  Data points
  //




  protected JComponent buildDataPointsPanel()
  {
    // Create the outer panel and apply a standard border.

    JPanel topPanel = new JPanel(new BorderLayout(), false);
    // Builds one row of three columns: the scrollable tree of the site's meters and data points, a
    // card panel that shows the detail form for the selected node, and horizontal glue that takes
    // the spare width.
    topPanel.setBorder(BorderFactory.createEtchedBorder());

    JPanel panel2 = new JPanel(new GridBagLayout(), false);
    GridBagConstraints gbc = new GridBagConstraints();
    int row = 0;

    //
    //  First row, from left to right, is the tree of data points, and the selection of the
    //  panel based on the selected node.
    //

    gbc.insets = new Insets(0, 3, 3, 3);
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.gridy = row++;
    gbc.gridheight = 1;
    gbc.weighty = 0.0;

    // Column 0: Tree of datapoints in a Site

    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.VERTICAL;

    dpTree = new FilterTree(getResourceManager());
    // Popups are ignored while the tree is disabled. The menu is built lazily and reused; its show
    // method rearranges items for the clicked node.
    dpTree.setPopupHandler(new FilterTreePopupHandler()
      {
        public void openPopup(FilterTree tree,
                              FilterTreeNode node,
                              int x, int y)
        {
          if(!tree.isEnabled()) return;

          if(dataPointPopup == null) dataPointPopup = new DataPointPopup(SiteDetailPanel.this);
          dataPointPopup.show(tree, node, x, y);
        }
      });

    dpTree.addKeyListener(new SiteDetailPanelDeleteKeyListener(this));

    // On each selection change, the delete-data-point and delete-meter buttons are enabled only
    // when the user may update and the selected node holds that class, and then the matching
    // detail card is shown.
    dpTree.addTreeSelectionListener(new TreeSelectionListener()
      {
        public void valueChanged(TreeSelectionEvent e)
        {
          delDataPointButton.setEnabled(
            canUpdate() &&
            dpTree.isSelected(dataPointClass == null ? (dataPointClass = classForName("com.tridium.eas.api.DataPoint")) : dataPointClass));

          delMeterButton.setEnabled(
            canUpdate() &&
            dpTree.isSelected(meterClass == null ? (meterClass = classForName("com.tridium.eas.api.Meter")) : meterClass));

          showDpTreeNodeDetails();
        }
      });

    // The tree viewport is held at 205 pixels wide; its preferred height is 60 and its maximum
    // height is the viewport's own preferred height.
    JScrollPane treeWrapper = new JScrollPane(dpTree);
    treeWrapper.getViewport().setMaximumSize(
      new Dimension(205,
                    (int)treeWrapper.getViewport().getPreferredSize().getHeight()));
    treeWrapper.getViewport().setPreferredSize(new Dimension(205,60));

    panel2.add(treeWrapper, gbc);

    // Column 1: Panel which depends on node selection.

    dpMeterLayout = new CardLayout();
    // Three cards keyed by lexicon text: an empty panel, the data point form and the meter form.
    // The data point card is shown first, until a selection replaces it.
    dpMeterPanel = new JPanel(dpMeterLayout, false);
    dpMeterPanel.add(new JPanel(), lex.getText("blank"));
    dpMeterPanel.add(buildDataPointDetailPanel(), lex.getText("showDataPoints"));
    dpMeterPanel.add(buildMeterDetailPanel(), lex.getText("meterDetail"));
    dpMeterLayout.show(dpMeterPanel, lex.getText("showDataPoints"));

    gbc.gridx = 1;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    panel2.add(dpMeterPanel, gbc);


    // Column 2: Filler

    gbc.gridx = 2;
    // A weight of 100 makes the glue take nearly all spare width, so the tree and detail card stay
    // at their natural sizes.
    gbc.weightx = 100.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    panel2.add(Box.createHorizontalGlue(), gbc);

    topPanel.add(panel2, BorderLayout.CENTER);

    // Finally, apply some spacing and return.

    JPanel finalWrapper = new JPanel(new BorderLayout(), false);
    finalWrapper.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    finalWrapper.add(topPanel, BorderLayout.CENTER);

    return finalWrapper;
  }


  /**
   * Shows the card for the selected node and fills it from the node's Meter or DataPoint. The
   * initializing flag and the disabled fire-edit-started switch keep the field listeners from
   * writing back during the fill. This can still change the model object: if the node may not be
   * marked main, its main flag is cleared here. The caller's fire-edit flag is restored at the
   * end.
   */
  protected void showDpTreeNodeDetails()
  {
    // Based on the selected node in the dpTree, show the correct detail panel

    boolean oldFlag = isFireEditStartedAllowed();
    setAllowFireEditStarted(false);

    if (dpTree.isSelected(meterClass == null ? (meterClass = classForName("com.tridium.eas.api.Meter")) : meterClass))
    {
      initializingMeterValues = true;

      dpMeterLayout.show(dpMeterPanel, lex.getText("meterDetail"));
      Meter meter = (Meter)dpTree.getSelectedUserObject();

      try
      {
        // Set editability
        meterNameTextField.setEnabled(canUpdate());
        meterDescrTextField.setEnabled(canUpdate());
        // A main meter's floor area mirrors the site's, so its own floor area fields are
        // read-only.
        meterFloorAreaValueTextField.setEnabled(canUpdate() && !meter.isMain());
        meterFloorAreaUnitComboBox.setEnabled(canUpdate() && !meter.isMain());
        meterTypeButtonGroup.setEnabled(canUpdate());

        Meter[] meters = getSite().getMeters();

        // A meter of type OTHER is never main. Any other type may be main only if no other meter
        // of the same type is main. For example, if meter A (type electric) is main and meter B
        // (also electric) is selected, the loop finds A, clears B's main flag and disables the
        // checkbox.
        if (meter.getRcTypeObj() == RcType.OTHER)
        {
          mainMeterCheckBox.setSelected(false);
          meter.setMain(false);
          mainMeterCheckBox.setEnabled(false);
        }
        else
        {
          mainMeterCheckBox.setSelected(meter.isMain());
          mainMeterCheckBox.setEnabled(canUpdate());

          for (int i=0;i<meters.length;i++)
          {
            if (!meters[i].equals(meter) && meters[i].isMain() && meters[i].getRcTypeObj() == meter.getRcTypeObj())
            {
              mainMeterCheckBox.setSelected(false);
              meter.setMain(false);
              mainMeterCheckBox.setEnabled(false);
            }
          }
        }

        // Set data
        meterNameTextField.setText(meter.getName());
        meterDescrTextField.setText(meter.getDescr());
        meterFloorAreaValueTextField.setText(meter.getFloorAreaValue());
        meterFloorAreaUnitComboBox.setSelectedUnit(meter.getFloorAreaUnit());
        meterTypeButtonGroup.setRcType(meter.getRcTypeObj());
      }
      catch(EasException ex) { ex.printStackTrace(); }

      initializingMeterValues = false;
    }
    else if (dpTree.isSelected(dataPointClass == null ? (dataPointClass = classForName("com.tridium.eas.api.DataPoint")) : dataPointClass))
    {
      initializingDpValues = true;

      dpMeterLayout.show(dpMeterPanel, lex.getText("showDataPoints"));
      DataPoint dp = (DataPoint)dpTree.getSelectedUserObject();
      // A data point whose site differs from this one is only linked here. Its description, type
      // and floor area stay read-only on this panel.
      boolean dataPointIsOwnedByThisSite = !dataPointIsLinked(dp);

      try
      {
        //  Editability
        Group[] linkedGroups = dp.getLinkedGroups();
        // linkedToOnlyOneSite is true when the data point has no linked groups, either null or an
        // empty array. Only then may it be made main.
        boolean linkedToOnlyOneSite = ((linkedGroups == null) || (linkedGroups.length == 0));
        dpDescTextField.setEnabled(canUpdate() && dataPointIsOwnedByThisSite);
        dpTypeWidget.setEnabled(canUpdate() && dataPointIsOwnedByThisSite);
        mainDataPointCheckBox.setSelected(dp.isMain());

        Meter m = dp.getMeter();

        if (m == null)
        {
          dpTypeWidget.removeConstraints();
        }
        else
        {
          //  Remove values from dp that are not valid in meter.
          dp.setRcType(m.getRcTypeObj());


          //  Impose constraints so they don't choose a datapoint type not valid in the meter.
          dpTypeWidget.constrainRcType(m.getRcTypeObj());
        }

        dpTypeWidget.setSelection(dp.getRcTypeObj(), dp.getRcSubTypeObj());

        // Main is ruled out for type OTHER, and for subtype OTHER when the type offers more than
        // one subtype. For example, a type with one valid subtype whose only subtype is OTHER may
        // still be main.
        if ((dpTypeWidget.getSelectedRcType() == RcType.OTHER) ||
            ((dpTypeWidget.getSelectedRcSubtype() == RcSubtype.OTHER) && (dpTypeWidget.getSelectedRcType().getValidSubtypes().length > 1)))
        {
          mainDataPointCheckBox.setSelected(false);
          dp.setMain(false);
          mainDataPointCheckBox.setEnabled(false);
        }
        else
        {
          // This datapoint can be marked as the main, but is there another main already selected?
          mainDataPointCheckBox.setEnabled(canUpdate() && dataPointIsOwnedByThisSite && linkedToOnlyOneSite);
          // Only one main data point may exist per type and subtype pair. Both owned and linked
          // data points are searched, and a match clears this one's main flag.
          DataPoint[] siteDataPoints = getSite().getOwnedDataPoints();

          for (int i=0;i<siteDataPoints.length;i++)
          {
            if (!siteDataPoints[i].equals(dp) && siteDataPoints[i].isMain() && siteDataPoints[i].getRcTypeObj() == dpTypeWidget.getSelectedRcType() &&
                siteDataPoints[i].getRcSubTypeObj() == dpTypeWidget.getSelectedRcSubtype())
            {
              //  There is already a main datapoint of the same type and subtype.
              mainDataPointCheckBox.setSelected(false);
              dp.setMain(false);
              mainDataPointCheckBox.setEnabled(false);
            }
          }

          DataPoint[] linkedDataPoints = getSite().getLinkedDataPoints();

          for (int i=0;i<linkedDataPoints.length;i++)
          {
            if (!linkedDataPoints[i].equals(dp) && linkedDataPoints[i].isMain() && linkedDataPoints[i].getRcTypeObj() == dpTypeWidget.getSelectedRcType() &&
                linkedDataPoints[i].getRcSubTypeObj() == dpTypeWidget.getSelectedRcSubtype())
            {
              //  There is already a main datapoint of the same type and subtype.
              mainDataPointCheckBox.setSelected(false);
              dp.setMain(false);
              mainDataPointCheckBox.setEnabled(false);
            }
          }
        }

        // A main data point takes its floor area from the site, so its own floor area fields are
        // read-only, as they are for linked data points.
        dpFloorAreaValueTextField.setEnabled(canUpdate() && !dp.isMain() && dataPointIsOwnedByThisSite);
        dpFloorAreaUnitComboBox.setEnabled(canUpdate() && !dp.isMain() && dataPointIsOwnedByThisSite);

        // Read-only stuff
        String n = SlotPath.unescape(dp.getName());
        dpSourceLabel.setText(getShortDPSource(n));
        dpSourceLabel.setToolTipText(n);


        //  Set data.

        dpDescTextField.setText(dp.getDescr());
        dpFloorAreaValueTextField.setText(dp.getFloorAreaValue());
        dpFloorAreaUnitComboBox.setSelectedUnit(dp.getFloorAreaUnit());
      }
      catch (EasException ex) { ex.printStackTrace(); }

      initializingDpValues = false;
    }
    else
    {
      // No node, or a site node, is selected, so the empty card is shown.
      dpMeterLayout.show(dpMeterPanel, lex.getText("blank"));
    }

    setAllowFireEditStarted(oldFlag);
  }

  /**
   * Shortens sources longer than 50 characters to the first 22 characters, "...", and the last 25,
   * which gives exactly 50. For example, a 60-character source keeps characters 0 to 21 and 35 to
   * 59. Sources of 50 characters or fewer are returned unchanged.
   */
  protected String getShortDPSource(String source)
  {
    StringBuffer shortDPSource = new StringBuffer();
    if (source.length() > 50)
    {
      shortDPSource.append(source.substring(0,22));
      shortDPSource.append("...");
      shortDPSource.append(source.substring(source.length()-25));
      return shortDPSource.toString();
    }
    return source;
  }

  // Anytime a change is made to a meter, this method needs to be called to indicate that the site is now dirty.
  protected void handleSelectedMeterChange()
  {
    if (initializingMeterValues)
      return;

    Meter meter = (Meter)dpTree.getSelectedUserObject();
    Meter[] meters;

    try
    {
      if (meter.getRcTypeObj() == RcType.OTHER)
      {
        mainMeterCheckBox.setEnabled(false);
        meter.setMain(false);
        mainMeterCheckBox.setSelected(false);
      }
      else
      {
        meters = getSite().getMeters();

        mainMeterCheckBox.setEnabled(canUpdate());

        for (int i=0;i<meters.length;i++)
        {
          if (meters[i].isMain() && (meters[i] != meter) && (meters[i].getRcTypeObj() == meter.getRcTypeObj()))
          {
            mainMeterCheckBox.setEnabled(false);
            meter.setMain(false);
            mainMeterCheckBox.setSelected(false);
          }
        }
      }
    }
    catch(EasException ex)
    {
      // If the site's meters cannot be read, the meter cannot be checked against the others, so
      // the checkbox is cleared and disabled.
      ex.printStackTrace();

      mainMeterCheckBox.setEnabled(false);
      mainMeterCheckBox.setSelected(false);

    }

    dpTree.refreshUserObject(dpTree.getSelectedUserObject());

    if (isFireEditStartedAllowed())
    {
      setGroupIsDirty(true);
      meterTracker.trackUpdate((Meter)dpTree.getSelectedUserObject());
    }
  }



  // Anytime a change is made to a datapoint, this method needs to be called to indicate that the site is now dirty.
  protected void handleSelectedDataPointChange()
  {
    // Refreshes the selected data point's node, then marks the site dirty and records the data
    // point as updated, the same way as for meters. Callers write the change into the data point
    // first.
    if(initializingDpValues) return;

    // mark the data point as changed.

    dpTree.refreshUserObject(dpTree.getSelectedUserObject());
    if(isFireEditStartedAllowed())
    {
      setGroupIsDirty(true);
      dpTracker.trackUpdate((DataPoint)dpTree.getSelectedUserObject());
    }
  }



  /**
   * @return a panel which allows the user to edit the
   *         meter's name, description, type, floor area and unit.
   */
  protected JComponent buildMeterDetailPanel()
  {


    // Builds a four-row form: name, floor area with unit, description, and type radio buttons,
    // followed by the main meter checkbox. Each listener writes straight into the Meter selected
    // in the tree and then calls handleSelectedMeterChange. Every listener returns early while
    // initializingMeterValues is set.
    JPanel panel = new JPanel(new GridBagLayout(), false);

    GridBagConstraints gbc = new GridBagConstraints();

    gbc.insets = new Insets(0, 3, 3, 3);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridheight = 1;
    gbc.weighty = 0.0;
    int row = 0;

    // Name

    gbc.gridy = row++;
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    panel.add(new JLabel(lex.getText("name")), gbc);

    meterNameTextField = new EasTextField(20, 32);
    meterNameTextField.setUseLabelAppearanceWhenDisabled(true);
    meterNameTextField.getDocument().addDocumentListener(
      new DocumentListener()
      {
        public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
        public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
        public void changedUpdate(DocumentEvent e)
        {
          if(initializingMeterValues) return;
          try
          {
            ((Meter)dpTree.getSelectedUserObject()).setName(meterNameTextField.getText());
            handleSelectedMeterChange();
          }
          catch(EasException ex) {ex.printStackTrace(); }
        }
      }
    );
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    panel.add(meterNameTextField, gbc);

    // Floor Area

    gbc.gridy = row++;
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    panel.add(new JLabel(lex.getText("floorArea")), gbc);

    gbc.gridx = 1;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    meterFloorAreaValueTextField = new NumberTextField(10);
    meterFloorAreaValueTextField.setAllowNegative(false);
    meterFloorAreaValueTextField.setUseLabelAppearanceWhenDisabled(true);
    meterFloorAreaValueTextField.getDocument().addDocumentListener(
      new DocumentListener()
      {
        public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
        public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
        public void changedUpdate(DocumentEvent e)
        {
          if(initializingMeterValues) return;
          {
            try
            {
              Meter m = (Meter)dpTree.getSelectedUserObject();
              // Each keystroke stores the parsed number in the meter, so an incomplete entry is
              // stored too until the next keystroke replaces it.
              m.setFloorAreaValue(meterFloorAreaValueTextField.getDoubleValue());
              handleSelectedMeterChange();
            }
            catch(EasException ex) { ex.printStackTrace(); }
          }
        }
      }
    );
    panel.add(meterFloorAreaValueTextField, gbc);
    gbc.gridx = 2;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    meterFloorAreaUnitComboBox =
      new UnitComboBox(new BUnit[] { BUnit.getUnit("square foot"),
                                     BUnit.getUnit("square meter") },
                       lex);
    meterFloorAreaUnitComboBox.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if (initializingMeterValues)
            return;

          try
          {
            Meter m = (Meter)dpTree.getSelectedUserObject();
            m.setFloorAreaUnit(meterFloorAreaUnitComboBox.getSelectedUnit());
            handleSelectedMeterChange();
          }
          catch(EasException ex) { ex.printStackTrace(); }
        }
      }
    );
    panel.add(meterFloorAreaUnitComboBox.getPanel(), gbc);

    // Description

    gbc.gridy = row++;
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    panel.add(new JLabel(lex.getText("description")), gbc);

    meterDescrTextField = new EasTextField(20, 100);
    meterDescrTextField.setUseLabelAppearanceWhenDisabled(true);
    meterDescrTextField.getDocument().addDocumentListener(
      new DocumentListener()
      {
        public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
        public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
        public void changedUpdate(DocumentEvent e)
        {
          if(initializingMeterValues) return;
          try
          {
            ((Meter)dpTree.getSelectedUserObject()).setDescr(meterDescrTextField.getText());
            handleSelectedMeterChange();
          }
          catch(EasException ex) {ex.printStackTrace(); }
        }
      }
    );
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    panel.add(meterDescrTextField, gbc);

    // Type - select a set of radio buttons

    gbc.gridy = row++;
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    panel.add(new JLabel(lex.getText("type")), gbc);

    // The radio group is built with 3 and the lexicon; the type chosen there becomes the meter's
    // type.
    meterTypeButtonGroup = new MeterTypeRadioGroup(3, lex);
    meterTypeButtonGroup.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if(initializingMeterValues) return;
          try
          {
            ((Meter)dpTree.getSelectedUserObject()).setRcType(meterTypeButtonGroup.getRcType());
            handleSelectedMeterChange();
          }
          catch(EasException ex) { ex.printStackTrace(); }
        }
      }
    );
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    panel.add(meterTypeButtonGroup.getPanel(), gbc);

    // Filler

    gbc.gridx = 3;
    gbc.gridwidth = 1;
    gbc.weightx = 100.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    panel.add(Box.createHorizontalGlue(), gbc);

    // Main meter

    gbc.gridy = row++;
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 0.0;

    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTHWEST;

    // Checking "main" copies the site's floor area value and unit into the meter's fields. Their
    // own listeners then write those values into the meter. The fields are read-only while the
    // meter is main, and handleSelectedMeterChange then rechecks eligibility and records the
    // update.
    mainMeterCheckBox = new JCheckBox(lex.getText("mainMeter"));
    mainMeterCheckBox.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if(initializingDpValues) return;
          try
          {
            Meter meter = (Meter)dpTree.getSelectedUserObject();
            meter.setMain(mainMeterCheckBox.isSelected());
            if (meter.isMain())
            {
              meterFloorAreaValueTextField.setText(floorAreaValueTextField.getDoubleValue());
              meterFloorAreaUnitComboBox.setSelectedUnit(floorAreaUnitComboBox.getSelectedUnit());
            }

              meterFloorAreaValueTextField.setEnabled(canUpdate() && !meter.isMain());
              meterFloorAreaUnitComboBox.setEnabled(canUpdate() && !meter.isMain());
          }
          catch(EasException ex) { ex.printStackTrace(); }
          handleSelectedMeterChange();
        }
      }
    );
    panel.add(mainMeterCheckBox, gbc);



    return panel;
  }


  /**
   * @return a panel which allows the user to edit the
   *         datapoint description, source floor area
   */
  protected JComponent buildDataPointDetailPanel()
  {
    // Create the panel.

    JPanel p = new JPanel(new GridBagLayout(), false);

    GridBagConstraints gbc = new GridBagConstraints();

    gbc.insets = new Insets(0, 3, 3, 3);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridheight = 1;
    gbc.weighty = 0.0;
    int row = 0;

    // Description

    gbc.gridy = row++;
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    p.add(new JLabel(lex.getText("description")), gbc);

    dpDescTextField = new EasTextField(20, 100);
    dpDescTextField.setUseLabelAppearanceWhenDisabled(true);
    dpDescTextField.getDocument().addDocumentListener(
      new DocumentListener()
      {
        public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
        public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
        public void changedUpdate(DocumentEvent e)
        {
          if(initializingDpValues) return;
          try { ((DataPoint)dpTree.getSelectedUserObject()).setDescr(dpDescTextField.getText()); handleSelectedDataPointChange(); }
          catch(EasException ex) {ex.printStackTrace(); }
        }
      }
    );
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    p.add(dpDescTextField, gbc);

    // Filler

    gbc.gridx = 3;
    gbc.gridwidth = 1;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.WEST;
    p.add(Box.createHorizontalGlue(), gbc);

    // Source

    gbc.gridy = row++;
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    p.add(new JLabel(lex.getText("source")), gbc);

    dpSourceLabel = new JLabel();
    // The source label is not editable; showDpTreeNodeDetails fills it from the data point's name.
    dpSourceLabel.setForeground(Color.darkGray);
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    p.add(dpSourceLabel, gbc);

    // Floor Area

    gbc.gridy = row++;
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    p.add(new JLabel(lex.getText("floorArea")), gbc);

    gbc.gridx = 1;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    dpFloorAreaValueTextField = new NumberTextField(10);
    dpFloorAreaValueTextField.setAllowNegative(false);
    dpFloorAreaValueTextField.setUseLabelAppearanceWhenDisabled(true);
    dpFloorAreaValueTextField.getDocument().addDocumentListener(
      new DocumentListener()
      {
        public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
        public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
        public void changedUpdate(DocumentEvent e)
        {
          if(initializingDpValues) return;
          try
          {
            DataPoint dp = ((DataPoint)dpTree.getSelectedUserObject());
            dp.setFloorAreaValue(dpFloorAreaValueTextField.getDoubleValue());
            handleSelectedDataPointChange();
          }
          catch(EasException ex) { ex.printStackTrace(); }
        }
      }
    );
    p.add(dpFloorAreaValueTextField, gbc);
    gbc.gridx = 2;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.WEST;
    dpFloorAreaUnitComboBox =
      new UnitComboBox(new BUnit[] { BUnit.getUnit("square foot"),
                                     BUnit.getUnit("square meter") },
                       lex);
    dpFloorAreaUnitComboBox.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if(initializingDpValues) return;
          try
          {
            DataPoint dp = (DataPoint)dpTree.getSelectedUserObject();
            dp.setFloorAreaUnit(dpFloorAreaUnitComboBox.getSelectedUnit());
            handleSelectedDataPointChange();
          }
          catch(EasException ex) { ex.printStackTrace(); }
        }
      }
    );
    p.add(dpFloorAreaUnitComboBox.getPanel(), gbc);

    // Type

    gbc.gridy = row++;
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    p.add(new JLabel(lex.getText("type")), gbc);

    // Changing the type and subtype reruns the main eligibility rule. In this listener only the
    // site's owned data points are searched for an existing main of the same type and subtype.
    dpTypeWidget = new RcSubtypeWidget(getResourceManager(), lex);
    dpTypeWidget.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if (initializingDpValues)
            return;

          try
          {

            DataPoint dp = ((DataPoint)dpTree.getSelectedUserObject());
            dp.setRcType(dpTypeWidget.getSelectedRcType());
            dp.setRcSubType(dpTypeWidget.getSelectedRcSubtype());

            if ((dpTypeWidget.getSelectedRcType() == RcType.OTHER) ||
                ((dpTypeWidget.getSelectedRcSubtype() == RcSubtype.OTHER) && (dpTypeWidget.getSelectedRcType().getValidSubtypes().length > 1)))
            {
              mainDataPointCheckBox.setEnabled(false);
              mainDataPointCheckBox.setSelected(false);
              dp.setMain(false);
            }

            else
            {
              DataPoint[] siteDataPoints = getSite().getOwnedDataPoints();

              mainDataPointCheckBox.setEnabled(canUpdate());

              for (int i=0;i<siteDataPoints.length;i++)
              {
                if (siteDataPoints[i].isMain() && !siteDataPoints[i].equals(dp) &&
                    siteDataPoints[i].getRcTypeObj() == dp.getRcTypeObj() && siteDataPoints[i].getRcSubTypeObj() == dp.getRcSubTypeObj())
                {
                  mainDataPointCheckBox.setEnabled(false);
                  mainDataPointCheckBox.setSelected(false);
                  dp.setMain(false);
                }
              }
            }
          }
          catch(EasException ex) { ex.printStackTrace(); }
          handleSelectedDataPointChange();
        }
      }
    );
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    p.add(dpTypeWidget.getPanel(), gbc);

    // Main Datapoint

    gbc.gridy = row++;
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.NORTHWEST;

    // Checking "main" copies the site's floor area into this data point's fields, which their
    // listeners write into the data point. It then makes them read-only while the data point is
    // main.
    mainDataPointCheckBox = new JCheckBox(lex.getText("mainDataPoint"));
    p.add(mainDataPointCheckBox, gbc);
    mainDataPointCheckBox.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if(initializingDpValues) return;
          try
          {
            DataPoint dp = (DataPoint)dpTree.getSelectedUserObject();
            dp.setMain(mainDataPointCheckBox.isSelected());
            if (dp.isMain())
            {
              dpFloorAreaValueTextField.setText(floorAreaValueTextField.getDoubleValue());
              dpFloorAreaUnitComboBox.setSelectedUnit(floorAreaUnitComboBox.getSelectedUnit());
            }
              dpFloorAreaValueTextField.setEnabled(canUpdate() && !dp.isMain());
              dpFloorAreaUnitComboBox.setEnabled(canUpdate() && !dp.isMain());
          }
          catch(EasException ex) { ex.printStackTrace(); }
          handleSelectedDataPointChange();
        }
      }
    );


    // The row counter advances twice, which leaves an empty grid row before the vertical glue that
    // pushes the form to the top.
    gbc.gridy = row++;
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    gbc.weightx = 0.0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.anchor = GridBagConstraints.NORTHWEST;

    gbc.gridy = row++;

    // Filler

    gbc.gridx = 0;
    gbc.gridwidth = 3;
    gbc.weightx = 0.0;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.VERTICAL;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    p.add(Box.createVerticalGlue(), gbc);



    // Finally, return the panel.

    return p;
  }

  //
  //  Database
  //

  /**
   * Initializes the panel for the given session and clears the log cache.
   */
  public void init(EasSession session)
  {
    // The editor is hidden before the inherited init runs, and setGroupEditorValue shows it again
    // for a loaded site.
    layout.show(this, lex.getText("hide"));

    super.init(session);

    newButton.setEnabled(canAdd());

    // Clear log cache

    synchronized(logCache) { logCache.clear(); }
  }

  /**
   * Sets this site editor's dirty state.
   */
  protected void setGroupIsDirty(boolean isDirty)
  {
    // Apply and Discard follow the dirty state. A new site may be started only when nothing is
    // pending, and the site can be deleted whenever one is loaded and the user may update it.
    super.setGroupIsDirty(isDirty);

    discardChangesButton.setEnabled(groupIsDirty());
    applyButton.setEnabled(groupIsDirty());
    newButton.setEnabled(canAdd() && !groupIsDirty());
    delSiteButton.setEnabled(canUpdate() && getSite() != null);
  }

  /**
   * Updates the building floor area property value.
   */
  protected void updateFloorAreaProperty() throws EasException
  {
    // Creates the floorarea property with value type "area" if the site lacks one, or else
    // overwrites its type, value and unit. The value comes from the floor area field and the unit
    // id from the unit box.
    Property prop = getSite().getProperty("floorarea");
    String  unitId = floorAreaUnitComboBox.getSelectedUnitId();

    if (prop == null)
    {
      // New
      getSite().addProperty(new Property(getSite(), "floorarea", floorAreaValueTextField.getDoubleValue(), "area", unitId));
    }
    else
    {
      // Update existing
      prop.setVType("area");
      prop.setValue(floorAreaValueTextField.getDoubleValue());
      prop.setUnit(unitId);
    }
  }

  /**
   * Save the user input to the database.
   */
  protected void saveGroup() throws EasException
  {
    // Writes the name, floor area and address fields into the site. It then persists the tracked
    // meters (added, updated, then removed) and the tracked added and updated data points, firing
    // one event for each non-empty group. The site is saved last. Both trackers are cleared once
    // their items are saved. An EasException stops the sequence and reaches applyChanges.
    Site s = getSite();

    // Site properties

    s.changeName(nameTextField.getText());
    updateFloorAreaProperty();
    setPropertyValue("addr1", address1TextField.getText());
    setPropertyValue("addr2", address2TextField.getText());
    setPropertyValue("city", cityTextField.getText());
    setPropertyValue("stateprov", stateProvinceTextField.getText());
    setPropertyValue("postalcd", zipPostalTextField.getText());
    setPropertyValue("countrycd", countryTextField.getText());

    // Meters

    if(!meterTracker.getAddedData().isEmpty())
    {
      for(Iterator iter = meterTracker.getAddedData().iterator(); iter.hasNext(); )
        ((Meter)iter.next()).save();

      fireDataInserted(new DataEditedEvent(this, meterTracker.getAddedData().toArray()));
    }
    if(!meterTracker.getUpdatedData().isEmpty())
    {
      for(Iterator iter = meterTracker.getUpdatedData().iterator(); iter.hasNext(); )
        ((Meter)iter.next()).save();

      fireDataChanged(new DataEditedEvent(this, meterTracker.getUpdatedData().toArray()));
    }
    if(!meterTracker.getRemovedData().isEmpty())
    {
      // A removed meter is first marked removed and then saved, so the save carries the deletion.
      Meter meter;
      for(Iterator iter = meterTracker.getRemovedData().iterator(); iter.hasNext(); )
      {
        meter = (Meter)iter.next();
        meter.remove();
        meter.save();
      }

      fireDataRemoved(new DataEditedEvent(this, meterTracker.getRemovedData().toArray()));
    }

    meterTracker.clear();

    // Data points

    if(!dpTracker.getAddedData().isEmpty())
    {
      for(Iterator iter = dpTracker.getAddedData().iterator(); iter.hasNext(); )
        ((DataPoint)iter.next()).save();

      fireDataInserted(new DataEditedEvent(this, dpTracker.getAddedData().toArray()));
    }
    if(!dpTracker.getUpdatedData().isEmpty())
    {
      for(Iterator iter = dpTracker.getUpdatedData().iterator(); iter.hasNext(); )
        ((DataPoint)iter.next()).save();

      fireDataChanged(new DataEditedEvent(this, dpTracker.getUpdatedData().toArray()));
    }

    dpTracker.clear();

    // Site

    s.save();
    // A site created by createNewSite is announced as inserted; an existing one as changed.
    if(newFlag) { fireDataInserted(new DataEditedEvent(this, s)); }
    else { fireDataChanged(new DataEditedEvent(this, s)); }
    newFlag = false;

    setGroupIsDirty(false);
  }

  /**
   * Reloads the site's owned data points and meters from the database. It then clears both
   * trackers, so any pending adds, updates and removes are forgotten.
   */
  protected void reloadGroup(Group group)
  {
    super.reloadGroup(group);
    try
    {
      ((Site)group).loadOwnedDataPoints(true);
      ((Site)group).loadMeters(true);
    }
    catch(EasException ex) { ex.printStackTrace(); }
    dpTracker.clear();
    meterTracker.clear();
  }

  /**
   * Sets the source value in this site editor. The data source object
   * is expected to be an instance of Site.
   *
   * @param g an instance of Site to edit, or <b>null</b>
   *          in order to disable the editor.
   */
  public void setGroupEditorValue(Group g)
  {
    // Loads a site into the editor, or clears it when given null. Listener side effects stay off
    // throughout: edit-started events are held off, both initializing flags are set, and fresh
    // trackers replace the old ones. For a site it rebuilds the tree model with this panel as the
    // node validator, fills every field, resets the available-log list and leaves the editor
    // clean. The final showDpTreeNodeDetails call shows the empty card, because the tree selection
    // was just cleared.
    try
    {
      // Set WAIT cursor.

      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      Site site = (Site)g;
      newFlag = false;
      setAllowFireEditStarted(false);
      initializingDpValues = true;
      initializingMeterValues = true;

      dpTree.setEnabled(true);
      dpTracker = new Tracker();
      meterTracker = new Tracker();

      dpTree.clearSelection();
      getPropertiesTable().clearSelection();

      if(site == null)
      {
        super.setGroupEditorValue(site);
        layout.show(this, lex.getText("hide"));
        newButton.setEnabled(canAdd());
      }
      else
      {
        super.setGroupEditorValue(site);
        // The tree is fed by a SiteFilter for this site, and this panel decides which nodes may
        // load and show.
        dpTree.setModel(
          new FilterTreeModel(
            new FilterRootNode(new SiteFilter(getSession(), site, lex), site, this)
                             )
                       );

        nameTextField.setText(site.getName());
        nameTextField.setEnabled(canUpdate());
        newButton.setEnabled(canAdd());
        dpDescTextField.setEnabled(canUpdate());
        dpFloorAreaValueTextField.setEnabled(canUpdate());
        dpFloorAreaUnitComboBox.setEnabled(canUpdate());
        dpTypeWidget.setEnabled(canUpdate());
        mainDataPointCheckBox.setEnabled(canUpdate());
        mainMeterCheckBox.setEnabled(canUpdate());


        Property p = site.getProperty("floorarea");

        // initFloorArea keeps the floor area listener from rewriting the floorarea property while
        // it is loaded. The listener still copies the value to main items and marks the site
        // dirty, and setGroupIsDirty(false) below resets that.
        initFloorArea=true;

        // A site without a floorarea property shows an empty field and no selected unit.
        if(p == null) { floorAreaValueTextField.setText(null);
                        floorAreaUnitComboBox.setSelectedItem(null); }
        else { floorAreaValueTextField.setText(p.getValue());
               floorAreaUnitComboBox.setSelectedUnit(p.getUnitObject()); }

        initFloorArea=false;


        floorAreaValueTextField.setEnabled(canUpdate());
        floorAreaUnitComboBox.setEnabled(canUpdate());

        address1TextField.setText(getPropertyValue("addr1"));
        address1TextField.setEnabled(canUpdate());

        address2TextField.setText(getPropertyValue("addr2"));
        address2TextField.setEnabled(canUpdate());

        cityTextField.setText(getPropertyValue("city"));
        cityTextField.setEnabled(canUpdate());

        stateProvinceTextField.setText(getPropertyValue("stateprov"));
        stateProvinceTextField.setEnabled(canUpdate());

        zipPostalTextField.setText(getPropertyValue("postalcd"));
        zipPostalTextField.setEnabled(canUpdate());

        countryTextField.setText(getPropertyValue("countrycd"));
        countryTextField.setEnabled(canUpdate());

        addDataPointButton.setEnabled(canUpdate());
        linkDataPointButton.setEnabled(canUpdate());
        addMeterButton.setEnabled(canUpdate());

        // Setting this to null makes getAvailableLogs rebuild the list for the newly loaded site.
        availableLogNames = null;
        layout.show(this, lex.getText("show"));
        setGroupIsDirty(false);
      }

      showDpTreeNodeDetails();

      initializingDpValues = false;
      initializingMeterValues = false;
      setAllowFireEditStarted(true);
    }

    // Reset cursor.

    finally { setCursor(Cursor.getDefaultCursor()); }
  }

  /**
   * Stops group editing.
   *
   * @return <b>true</b> if the editing was stopped, <b>false</b>
   *         otherwise.
   */
  public boolean stopGroupEditing(boolean forceFlag)
  {
    // When the inherited stop succeeds, starting a new site becomes possible again.
    if(super.stopGroupEditing(forceFlag))
    {
      newButton.setEnabled(canAdd());
      return true;
    }
    return false;
  }

  /**
   * Unlinks a linked datapoint from the site.
   */
  public void unlinkDataPoint()
  {
    // Only a data point node may be unlinked. After the user confirms, the link is removed from
    // the site, the site node is revalidated so the entry disappears, and the site is marked
    // dirty. The data point is not recorded in dpTracker.
    if(!canUpdate()) return;

    if (!dpTree.isSelected(dataPointClass == null ? (dataPointClass = classForName("com.tridium.eas.api.DataPoint")) : dataPointClass)) return;

    DataPoint p = (DataPoint)dpTree.getSelectedUserObject();

    try
    {
      if(JOptionPane.showConfirmDialog(this,
                                       lex.getText("unlinkDataPoint") + " '" +
                                       p.getDescr() + "'.",
                                       lex.getText("unlinkingDataPoint"),
                                       JOptionPane.OK_CANCEL_OPTION,
                                       JOptionPane.WARNING_MESSAGE) ==
          JOptionPane.OK_OPTION)
      {
        getSite().unlinkDataPoint((DataPoint)dpTree.getSelectedUserObject());
        dpTree.revalidateUserObject(getSite());
        setGroupIsDirty(true);
      }
    }
    catch(EasException ex) { ex.printStackTrace(); }
  }

  /**
   * Links a datapoint to this site.
   */
  public void linkDataPoint()
  {
    // Opens a tree dialog over all top-level groups where only DataPoint nodes can be chosen. The
    // LinkedDataPointValidator built for this site filters the offered points. A chosen point is
    // linked to the site, inserted and selected in the tree, and the site is marked dirty.
    // Cancelling returns null and changes nothing.
    if(!canUpdate()) return;

    FilterRootNode root = null;
    DataPoint p = null;

    root = new FilterRootNode(new TopLevelFilter(getSession(), lex),
                                  new LinkedDataPointValidator(getSite()));
    p = (DataPoint)
      FilterTreeDialog.getSelection(this,
                                    null,
                                    lex.getText("linkDataPoint"),
                                    lex.getText("chooseDataPointLink"),
                                      root,
                                    new ClassSelectionModel(dataPointClass == null ? (dataPointClass = classForName("com.tridium.eas.api.DataPoint")) : dataPointClass),
                                    getResourceManager(),
                                    lex);

    if(p != null)
    {
      try
      {
        getSite().linkDataPoint(p);
        getSite().getLinkedDataPoints();
        dpTree.revalidateUserObject(p);
        dpTree.setSelectedUserObject(p);
        setGroupIsDirty(true);
      }
      catch(EasException ex) { ex.printStackTrace(); }
    }
  }

  /**
   * Adds new data points to this site. Zero or more data points may be
   * created.
   */
  public void addDataPoint()
  {
    if(!canUpdate()) return;

    // The dialog receives the logs not yet used by this site. When a meter node is selected, that
    // meter is passed in so the new points can be placed under it.
    Iterator newDpIter = NewDataPointDialog.getNewDataPoints(getSite(),
                                                             getAvailableLogs(),
                                                             (dpTree.getSelectedUserObject() instanceof Meter) ?
                                                               (Meter)dpTree.getSelectedUserObject() : null,
                                                             getSession(),
                                                             getResourceManager(),
                                                             this,
                                                             lex);
    DataPoint p;
    // Each new data point is added to the tree, selected and recorded as added. The last one
    // created stays selected.
    while(newDpIter.hasNext())
    {
      p = (DataPoint)newDpIter.next();
      dpTree.revalidateUserObject(p);
      dpTree.setSelectedUserObject(p);
      dpTracker.trackAdd(p);
      setGroupIsDirty(true);
    }
  }

  /**
   * Removes a meter from a site.
   */
  public void deleteMeter()
  {
    // Deletes the selected meter along with its data points. Each data point is recorded as
    // removed, dropped from the site, and its log name is put back into the available logs, mapped
    // to the device name parsed from the name as a history id. The meter itself is then removed
    // from the site and recorded as removed.
    if(!canUpdate()) return;

    if (!dpTree.isSelected(meterClass == null ? (meterClass = classForName("com.tridium.eas.api.Meter")) : meterClass)) return;

    Meter m = (Meter)dpTree.getSelectedUserObject();

    try
    {
      if(JOptionPane.showConfirmDialog(this,
                                       lex.getText("deleteMeterWarning") + " '" +
                                       m.getName() + "'.",
                                       lex.getText("deletingMeter"),
                                       JOptionPane.OK_CANCEL_OPTION,
                                       JOptionPane.WARNING_MESSAGE) ==
          JOptionPane.OK_OPTION)
      {
        // Remove all data points belonging to the selected meter
        DataPoint[] dps = m.getDataPoints();
        for (int i=0;i<dps.length;i++)
        {

          dpTracker.trackRemove(dps[i]);

          getSite().remOwnedDataPoint(dps[i]);

          // Add to available logs
          String name = dps[i].getName();
          getAvailableLogs().put(name, BHistoryId.make(name).getDeviceName());

          dpTree.revalidateUserObject(dps[i]);

        }

        getSite().remMeter(m);
        dpTree.revalidateUserObject(m);
        meterTracker.trackRemove(m);
        setGroupIsDirty(true);
      }
    }
    catch(EasException ex) { ex.printStackTrace(); }
  }



  /**
   * Assigns a data point to a different meter than what
   * it is currently assigned to.
   */
  public void assignDataPointToMeter()
  {
    // Opens a dialog to move the selected data point to another meter. When setMeter reports a
    // change, the data point and its old meter are recorded as updated and their nodes refreshed.
    // A point that had no meter refreshes the site node instead.
    if(!canUpdate()) return;

    if (!dpTree.isSelected(dataPointClass == null ? (dataPointClass = classForName("com.tridium.eas.api.DataPoint")) : dataPointClass)) return;

    try
    {
      DataPoint dp = (DataPoint)dpTree.getSelectedUserObject();
      Meter oldMeter = dp.getMeter();

      // Get a new meter selection from the datapoint's site
      if(MeterChoiceDialog.setMeter(dp, this, lex))
      {
        setGroupIsDirty(true);
        dpTracker.trackUpdate(dp);
        dpTree.refreshUserObject(dp);

        if (oldMeter != null)
        {
          meterTracker.trackUpdate(oldMeter);
          dpTree.refreshUserObject(oldMeter);
        }
        else
        {
          dpTree.refreshUserObject(getSite());
        }
      }
    }
    catch(EasException ex) { ex.printStackTrace(); }
  }

  /**
   * Removes a data point from a site.
   */
  public void deleteDataPoint()
  {
    // A linked data point is unlinked instead of deleted. For an owned one, after confirmation, it
    // is recorded as removed, its log name returns to the available logs, and it leaves the site.
    // The node revalidated is the old meter's if it had one, else the site's.
    if(!canUpdate()) return;

    if (!dpTree.isSelected(dataPointClass == null ? (dataPointClass = classForName("com.tridium.eas.api.DataPoint")) : dataPointClass)) return;

    DataPoint p = (DataPoint)dpTree.getSelectedUserObject();

    if (dataPointIsLinked(p))
    {
      // Delete would actually mean unlink instead
      unlinkDataPoint();
      return;
    }

    try
    {
      if(JOptionPane.showConfirmDialog(this,
                                       lex.getText("deleteDataPointWarning") +
                                       " '" + p.getDescr() + "'.",
                                       lex.getText("deletingDataPoint"),
                                       JOptionPane.OK_CANCEL_OPTION,
                                       JOptionPane.WARNING_MESSAGE) ==
          JOptionPane.OK_OPTION)
      {
        // Extract Meter before it is removed
        Meter meter = p.getMeter();

        dpTracker.trackRemove(p);

        // Add to available logs
        String name = p.getName();
        getAvailableLogs().put(name, BHistoryId.make(name).getDeviceName());

        // Remove from dp from Site
        getSite().remOwnedDataPoint(p);

        if (meter == null)
        {
          dpTree.revalidateUserObject(getSite());
        }
        else
        {
          dpTree.revalidateUserObject(meter);
        }
        setGroupIsDirty(true);
      }
    }
    catch(EasException ex) { ex.printStackTrace(); }
  }





  /**
   * Adds a new meter to a site.
   */
  public void addMeter()
  {
    // Every meter returned by the dialog is added to the tree, selected and recorded as added; an
    // empty iterator changes nothing.
    if(!canUpdate()) return;

    Meter m;
    Iterator newMeterIter = NewMeterDialog.getNewMeters(getSite(), this, getSession(), lex);

    while(newMeterIter.hasNext())
    {
      m = (Meter)newMeterIter.next();
      dpTree.revalidateUserObject(m);
      dpTree.setSelectedUserObject(m);
      meterTracker.trackAdd(m);
      setGroupIsDirty(true);
    }
  }

  //
  //  Events
  //

  /**
   * Saves changes made by the user.
   */
  public void applyChanges()
  {
    // Validation failures return before anything is saved; siteDataIsValid has already shown the
    // errors.
    if(!siteDataIsValid()) return;

    try
    {
      saveGroup();
      fireEditingStopped();

      // Replace the log cache with this site's available logs, so that
      // logs of deleted datapoints become available to other sites.

      if(availableLogNames != null)
      {
        synchronized(logCache)
        {
          logCache.clear();
          logCache.putAll(availableLogNames);
        }
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      javax.swing.JOptionPane.showMessageDialog(this, lex.getText("unrecoverableError"),
                                                lex.getText("error"), javax.swing.JOptionPane.ERROR_MESSAGE);
      initApplication();
    }
  }

  /**
   * Creates a new site.
   */
  public void createNewSite()
  {
    // Creates an unsaved site named from the lexicon, with a default country code and a floor area
    // of 0.0 square feet. It loads the site and selects its name for typing. setGroupEditorValue
    // resets newFlag and the dirty state, so both are set only after it returns.
    if(!canAdd()) return;

    try
    {
      Group site = Site.createSite(lex.getText("newSite"), getSession());

      // Set default properties

      site.addProperty(new Property(site, "countrycd",
                                    lex.getText("usa"),
                                    "misc", "null"));
      site.addProperty(new Property(site, "floorarea", 0.0, "area", "square foot"));

      setGroupEditorValue(site);
      nameTextField.requestFocus();
      nameTextField.selectAll();
      setAllowFireEditStarted(true);
      setGroupIsDirty(true);
      newFlag = true;
    }
    catch(EasException ex) { ex.printStackTrace(); }
  }

  /**
   * Deletes a site from the database.
   */
  public void deleteSite()
  {
    // The remove event is built before the site is removed and saved, and is fired only if both
    // succeed. Editing is then cancelled so the editor leaves the deleted site.
    if(!canUpdate()) return;
    if(getSite() == null) return;

    if(JOptionPane.showConfirmDialog(this,
                                     lex.getText("deleteSiteWarning") + " '" +
                                     nameTextField.getText() + "'.",
                                     lex.getText("deletingSite"),
                                     JOptionPane.OK_CANCEL_OPTION,
                                     JOptionPane.WARNING_MESSAGE) ==
      JOptionPane.OK_OPTION)
    {
      Site site = getSite();
      DataEditedEvent deleteEvent = new DataEditedEvent(this, site);
      try
      {
        site.remove();
        site.save();
        fireDataRemoved(deleteEvent);
        cancelGroupEditing();
      }
      catch(EasException ex) { ex.printStackTrace(); }
    }
  }

  //
  //  Input
  //

  /**
   * DocumentListener.
   */
  public void insertUpdate(DocumentEvent evt)
  {
    // Every edit in the plain site fields marks the site dirty. Their text is copied into the site
    // only in saveGroup.
    setGroupIsDirty(true);
  }

  /**
   * DocumentListener.
   */
  public void removeUpdate(DocumentEvent evt)
  {
    setGroupIsDirty(true);
  }

  /**
   * DocumentListener.
   */
  public void changedUpdate(DocumentEvent evt)
  {
    setGroupIsDirty(true);
  }

  //
  //  Data Points
  //

  private HashMap getAvailableLogs()
  {
    // Builds this site's available-log map once: it fills the shared cache from the server if it
    // is empty, clones it, and removes the names of the site's owned data points. For example, a
    // cache of logs a, b and c with an owned data point named b gives a and c. The wait cursor is
    // shown while this runs and is always reset.
    if(availableLogNames == null)
    {
      synchronized(logCache)
      {
        try
        {
          setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

          if(logCache.isEmpty()) populateLogNames(logCache);
          availableLogNames = (HashMap)logCache.clone();
          DataPoint[] dp = getSite().getOwnedDataPoints();
          for(int i = 0; i < dp.length; i++) availableLogNames.remove(dp[i].getName());
        }
        catch(EasException ex) { ex.printStackTrace(); }
        finally { setCursor(Cursor.getDefaultCursor()); }
      }
    }
    return availableLogNames;
  }

  /**
   * Drops both the shared cache and this site's derived map, so the next getAvailableLogs call
   * asks the server again.
   */
  void clearLogCache()
  {
    synchronized(logCache) { logCache.clear(); }
    availableLogNames = null;
  }

  /**
   * Sends a getUnassignedLogs request through the session. It reads one string per child object of
   * the reply, under the keys "i0", "i1" and so on, and maps each to the device name of the
   * history id parsed from it. A null reply leaves the map empty, so a later call retries. A parse
   * failure stops the loop and keeps only the entries read so far.
   */
  private void populateLogNames(HashMap map)
  {
    XmlMessage request = new XmlMessage("getUnassignedLogs");
    request.add("request", "eas");
    request.add("command", "getUnassignedLogs");
    XmlMessage reply = getSession().sendRequest(request);
    if(reply == null) return;

    XmlSupport[] xml = reply.getChildObjects();
    int logCount = xml != null ? xml.length : 0;

    BHistoryId histId;
    String logName;
    try
    {
      for(int i = 0; i < logCount; i++)
      {
        logName = reply.getString("i" + i);
        histId = BHistoryId.make(logName);
        map.put(logName, histId.getDeviceName());
      }
    }
    catch(Exception ex) { ex.printStackTrace(); }
  }

  //  Data validation

  /**
   * @return <b>true</b> if the site data in the site Detail panel is correct.
   */
  protected boolean siteDataIsValid()
  {
    // Checks that name and floor area are filled and that a new or renamed site's name is not
    // already used by another group. All problems go into one message shown in a single dialog.
    // Each check sets allOk to false on failure and never sets it back to true, so one failure
    // fails the whole check.
    StringBuffer error = new StringBuffer();
    boolean allOk = true;

    //  Get required fields

    if(requiredFieldIsPresent(lex.getText("name"), error, nameTextField) && allOk) allOk = true;
    else allOk = false;

    if(requiredFieldIsPresent(lex.getText("floorArea"), error, floorAreaValueTextField) && allOk) allOk = true;
    else allOk = false;

    //  Check for name uniqueness (if there is a name to check).

    try
    {
      // The lookup runs only for a new site or a changed name, so saving an unchanged name never
      // finds the site's own name in use.
      if((newFlag || !nameTextField.getText().equals(getSite().getName())) &&
         Group.get(nameTextField.getText(), getSession()) != null)
      {
        allOk = false;
        error.append(lex.getText("theName") + " '" + nameTextField.getText() + "' " +
                 lex.getText("alreadyInUse"));
      }
    }
    catch(EasException ex) { ex.printStackTrace(); }

    //  Display errors if any exist

    if(!allOk)
      JOptionPane.showMessageDialog(this,
                                    error.toString(),
                                    lex.getText("siteDataErrors"),
                                    JOptionPane.ERROR_MESSAGE);

    return allOk;
  }

  /**
   * Checks that the field has not been left empty; if it has, a message
   * is appended to the error buffer and <b>false</b> is returned.
   */
  protected boolean requiredFieldIsPresent(String fieldName,
                                           StringBuffer errorMsgs,
                                           JTextField field)
  {
    // Treats null or whitespace-only text as missing. The first error starts the buffer with the
    // "site not saved" heading and later errors start on a new line. For example, two missing
    // fields give the heading, "  - " and the first name, then a newline, "  - " and the second
    // name, each followed by the "is required" text.
    boolean isOk = true;
    if(field.getText() == null || field.getText().trim().length() == 0)
    {
      if(errorMsgs.length() == 0)
        errorMsgs.append(lex.getText("siteNotSaved"));
      else
        errorMsgs.append("\n");

      errorMsgs.append("  - ");
      errorMsgs.append(fieldName);
      errorMsgs.append(" " + lex.getText("isRequired"));

      isOk = false;
    }
    return isOk;
  }

  /**
   * @return the value of the floor area text field as a double.
   */
  protected double getFloorAreaValue()
  {
    // Parses the field with a default-locale DecimalFormat, which stops at the first character it
    // cannot use. Blank text gives 0.0, and a parse failure is printed and also gives 0.0. In a
    // locale that uses commas as grouping separators, "1,250" parses to 1250.0.
    double floorAreaValue = 0.0;
    DecimalFormat nf = new DecimalFormat();

    if(floorAreaValueTextField.getText().trim().length() > 0)
    {
      try
      {
        floorAreaValue = nf.parse(floorAreaValueTextField.getText()).doubleValue();
      }
      catch(Exception ex) { ex.printStackTrace(); }
    }
    return floorAreaValue;
  }

  /**
   * Copies the site's floor area value and unit into every main meter and every main owned data
   * point, and revalidates their nodes. These are recorded as updated only when the matching
   * initializing flag is clear, so loading a site does not fill the trackers.
   */
  public void setDataPointFloorAreaData()
  {
    double floorAreaValue = getFloorAreaValue();
    BUnit floorAreaUnit = floorAreaUnitComboBox.getSelectedUnit();

    try
    {
      // Update all main meters
      Meter[] meter = getSite().getMeters();
      for (int i=0;i<meter.length;i++)
      {
        if(meter[i].isMain())
        {
          meter[i].setFloorAreaValue(floorAreaValue);
          meter[i].setFloorAreaUnit(floorAreaUnit);
          if(!initializingMeterValues) meterTracker.trackUpdate(meter[i]);
          dpTree.revalidateUserObject(meter[i]);
        }
      }

      DataPoint[] siteDps = getSite().getOwnedDataPoints();
      for (int i=0;i<siteDps.length;i++)
      {
        if(siteDps[i].isMain())
        {
          siteDps[i].setFloorAreaValue(floorAreaValue);
          siteDps[i].setFloorAreaUnit(floorAreaUnit);
          if(!initializingDpValues) dpTracker.trackUpdate(siteDps[i]);
          dpTree.revalidateUserObject(siteDps[i]);
        }
      }
    }
    catch(EasException ex) { ex.printStackTrace(); }

  }

  /**
   * Answers whether the user object type is a child node that can be loaded.
   */
  public boolean allowLoadUserObject(Class objectClass)
  {
    // Allows loading for nodes whose class is DataPoint, Meter or Site, or a subclass of any of
    // them.
    return (dataPointClass == null
              ? (dataPointClass = classForName("com.tridium.eas.api.DataPoint"))
              : dataPointClass).isAssignableFrom(objectClass) ||
           (meterClass == null
              ? (meterClass = classForName("com.tridium.eas.api.Meter"))
              : meterClass).isAssignableFrom(objectClass) ||
           (siteClass == null
              ? (siteClass = classForName("com.tridium.eas.api.Site"))
              : siteClass).isAssignableFrom(objectClass);
  }

  /**
   * Answers true if the user object can be shown (i.e. point
   * is listed in the site's point tree) false otherwise.
   */
  public boolean allowShowUserObject(Object userObject)
  {
    // A data point shows if it is owned by or linked to this site, and a meter if it belongs to
    // the site. Any other object shows only if it equals the site. If the site's lists cannot be
    // read, the node is hidden.
    try
    {
      if (userObject instanceof DataPoint)
      {
        DataPoint[] ownedDataPoints = getSite().getOwnedDataPoints();
        for (int i=0;i<ownedDataPoints.length;i++)
          if (userObject.equals(ownedDataPoints[i]))
            return true;

        DataPoint[] linkedDataPoints = getSite().getLinkedDataPoints();
        for (int i=0;i<linkedDataPoints.length;i++)
          if (userObject.equals(linkedDataPoints[i]))
            return true;
      }
      else if (userObject instanceof Meter)
      {
        Meter[] meters = getSite().getMeters();
        for (int i=0;i<meters.length;i++)
          if (userObject.equals(meters[i]))
            return true;
      }
      else
      {
        if (userObject.equals(getSite()))
          return true;
      }

      return false;
    }
    catch (EasException ex)
    {
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * Answers whether the datapoint is linked to, rather than owned by,
   * the current site.
   *
   * @param  p the DataPoint object to check.
   * @return <b>true</b> if the datapoint is linked to the site,
   *         <b>false</b> otherwise.
   */
  protected boolean dataPointIsLinked(DataPoint p)
  {
    // Compares sites by identity; a data point whose owning site is a different object counts as
    // linked. If the owner cannot be read, the point is treated as owned.
    try { return getSite() != p.getSite(); }
    catch(EasException ex) { ex.printStackTrace(); }
    return false;
  }

  /**
   * Loads a class by name.
   */
  static Class classForName(String name)
  {
    // Turns a missing class into an error, so callers need no checked exception handling.
    try { return Class.forName(name); }
    catch(ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
  }

  //
  //  Data Points Popup
  //

  private static class DataPointPopup extends EasPopupMenu
  {
    /**
     * Each optional item is paired with a flag that records whether it is currently in the menu,
     * so show inserts or removes it only when the state must change.
     */
    private EasPopupMenuItem deleteDpItem = null;
    private boolean deleteDpItemShowing = false;
    private EasPopupMenuItem unlinkDpItem = null;
    private boolean unlinkDpItemShowing = false;
    private EasPopupMenuItem deleteMeterItem = null;
    private boolean deleteMeterItemShowing = false;
    private EasPopupMenuItem assignMeterItem = null;
    private boolean  assignMeterItemShowing = false;
    private final SiteDetailPanel sitePanel;
    /**
     * Command codes passed to each menu item and dispatched in processCommand.
     */
    private static final int NEW_DATAPOINT_CMD    = 0;
    private static final int LINK_DATAPOINT_CMD   = 1;
    private static final int DELETE_DATAPOINT_CMD = 2;
    private static final int NEW_METER_CMD        = 3;
    private static final int DELETE_METER_CMD     = 4;
    private static final int UNLINK_DATAPOINT_CMD = 5;
    private static final int ASSIGN_METER_CMD     = 6;

    public DataPointPopup(SiteDetailPanel sitePanel)
    {
      this.sitePanel = sitePanel;
      //  Mapping of those popup items that may or may not be showing (if they are not showing,
      // they need to be reinserted in the popup menu).
      deleteDpItem = null;
      deleteDpItemShowing = false;
      unlinkDpItem = null;
      unlinkDpItemShowing = false;
      deleteMeterItem = null;
      deleteMeterItemShowing = false;
      assignMeterItem = null;
      assignMeterItemShowing = false;

      // The new data point, link data point and new meter items are always present. The delete,
      // unlink, delete-meter and assign-to-meter items are only created here; show appends them to
      // the end of the menu when they apply.
      add(new EasPopupMenuItem(sitePanel.lex.getText("newDataPoint"), NEW_DATAPOINT_CMD, null));
      add(new EasPopupMenuItem(sitePanel.lex.getText("linkDataPoint"), LINK_DATAPOINT_CMD, null));
      deleteDpItem = new EasPopupMenuItem(sitePanel.lex.getText("deleteDataPoint"), DELETE_DATAPOINT_CMD, null);
      add(new EasPopupMenuItem(sitePanel.lex.getText("newMeter"), NEW_METER_CMD, null));
      deleteMeterItem = new EasPopupMenuItem(sitePanel.lex.getText("deleteMeter"), DELETE_METER_CMD, null);
      unlinkDpItem = new EasPopupMenuItem(sitePanel.lex.getText("unlinkDP"), UNLINK_DATAPOINT_CMD, null);
      assignMeterItem = new EasPopupMenuItem(sitePanel.lex.getText("assignToMeter"), ASSIGN_METER_CMD, null);
    }

    protected void processCommand(int command, Object context)
    {
      // Each code calls the matching panel action, which repeats its own permission and selection
      // checks. An unknown code throws IllegalArgumentException.
      switch(command)
      {
        case NEW_DATAPOINT_CMD    : sitePanel.addDataPoint(); break;
        case DELETE_DATAPOINT_CMD : sitePanel.deleteDataPoint(); break;
        case LINK_DATAPOINT_CMD   : sitePanel.linkDataPoint(); break;
        case UNLINK_DATAPOINT_CMD : sitePanel.unlinkDataPoint(); break;
        case ASSIGN_METER_CMD     : sitePanel.assignDataPointToMeter(); break;
        case NEW_METER_CMD        : sitePanel.addMeter(); break;
        case DELETE_METER_CMD     : sitePanel.deleteMeter(); break;
        default : throw new IllegalArgumentException();
      }
    }

    /**
     * Fits the menu to the clicked node before showing it. A linked data point gets "unlink". An
     * owned data point gets "delete" and "assign to meter". A meter gets "delete meter". Items
     * that no longer apply are removed. Because added items are appended, their order can vary
     * with the sequence of earlier clicks.
     */
    public void show(Component src, FilterTreeNode node, int x, int y)
    {
      Object userObject = node == null ? null : node.getUserObject();

      boolean doValidate = false;

      // Conditionally remove/add lines based on the selected object type
      // and whether the datapoint is external to the current SiteDetailPanel, or not.

      if(unlinkDpItemShowing &&
         (userObject == null || !(userObject instanceof DataPoint) ||
          !sitePanel.dataPointIsLinked((DataPoint)userObject)))
      {
        remove(unlinkDpItem);
        unlinkDpItemShowing = false;
        doValidate = true;
      }

      if(!unlinkDpItemShowing && userObject != null &&
         userObject instanceof DataPoint &&
         sitePanel.dataPointIsLinked((DataPoint)userObject))
      {
        add(unlinkDpItem);
        unlinkDpItemShowing = true;
        doValidate = true;
      }

      if(deleteDpItemShowing &&
         (userObject == null || !(userObject instanceof DataPoint) ||
          sitePanel.dataPointIsLinked((DataPoint)userObject)))
      {
        remove(deleteDpItem);
        deleteDpItemShowing = false;
        doValidate = true;
      }

      if(!deleteDpItemShowing && userObject != null &&
         userObject instanceof DataPoint &&
         !sitePanel.dataPointIsLinked((DataPoint)userObject))
      {
        add(deleteDpItem);
        deleteDpItemShowing = true;
        doValidate = true;
      }

      if(deleteMeterItemShowing &&
         (userObject == null || !(userObject instanceof Meter)))
      {
        remove(deleteMeterItem);
        deleteMeterItemShowing = false;
        doValidate = true;
      }

      if(!deleteMeterItemShowing && userObject != null &&
         userObject instanceof Meter)
      {
        add(deleteMeterItem);
        deleteMeterItemShowing = true;
        doValidate = true;
      }

      if(!assignMeterItemShowing && userObject != null &&
         userObject instanceof DataPoint &&
         !sitePanel.dataPointIsLinked((DataPoint)userObject))
      {
        add(assignMeterItem);
        assignMeterItemShowing = true;
        doValidate = true;
      }

      if(assignMeterItemShowing &&
         (userObject == null || !(userObject instanceof DataPoint) ||
          sitePanel.dataPointIsLinked((DataPoint)userObject)))
      {
        remove(assignMeterItem);
        assignMeterItemShowing = false;
        doValidate = true;
      }

      // The menu is relaid out only when an item was actually inserted or removed.
      if(doValidate) revalidate();

      super.show(src, x, y);
    }
  }


}
