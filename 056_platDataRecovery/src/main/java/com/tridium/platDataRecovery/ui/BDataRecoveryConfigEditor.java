/*
 * Shows a data recovery config as a two-column grid of bold labels and field editors, and copies
 * the editors' values back into the config on save. Every editor, text field and browse button
 * starts read-only or disabled when loaded; doSetReadonly turns them on or off together. Each
 * widget is linked to setModified so that any edit marks the view dirty. The view registers for
 * the config's component events itself, and handleComponentEvent reloads the matching widget when
 * a property changes. Widget handles exist only between doLoadValue and deactivated, so the event
 * handler checks each one for null.
 */
package com.tridium.platDataRecovery.ui;

import com.tridium.platDataRecovery.config.BDataRecoveryConfig;
import com.tridium.platDataRecovery.config.BDataRecoveryFullPolicy;
import com.tridium.platDataRecovery.config.BDataRecoveryPersistenceCapacity;
import com.tridium.ui.theme.Theme;
import com.tridium.util.ObjectUtil;
import com.tridium.workbench.fieldeditors.BBooleanFE;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.file.BDirectoryChooser;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbComponentView;

/**
 * @-.internal.-@
 * 
 */
public class BDataRecoveryConfigEditor extends BWbComponentView
{
///////////////////////////////////////////////////////////////////////////
// Fields: Component Handles
///////////////////////////////////////////////////////////////////////////
  private BIntegerFE totalDataRecoverySizeFE;

  private BIntegerFE numberDataRecoveryBlocksFE;

  private BTextField activeDirectoryFE;

  private BButton activeDirButton;

  private BTextField persistentDirectoryFE;

  private BButton persistentDirButton;

  private BFrozenEnumFE activeFullPolicyFE;

  /**
   * The custom editor from this module, which shows the capacity either as unlimited or as a size
   * entered in KB.
   */
  private BDataRecoveryPersistenceCapacityFE persistentCapacityFE;

///////////////////////////////////////////////////////////////////////////
// BWbComponentView
///////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Clear out all UI handles.
   */
  public void deactivated()
  {
    // The superclass runs first; clearing the handles afterwards makes the null checks in
    // handleComponentEvent skip events for widgets that are no longer shown.
    super.deactivated();

    totalDataRecoverySizeFE = null;
    numberDataRecoveryBlocksFE = null;
    activeDirectoryFE = null;
    activeDirButton = null;
    persistentDirectoryFE = null;
    persistentDirButton = null;
    activeFullPolicyFE = null;
    persistentCapacityFE = null;
  }

  /**
   * Load our UI from the DataRecoveryConfig value.
   */
  protected final void doLoadValue(final BObject value, final Context c) throws Exception
  {
    final BDataRecoveryConfig cfg = (BDataRecoveryConfig)value;

    // Leases the config to a depth of three so its property values are available before they are
    // read below.
    cfg.lease(3);

    // Column 0 holds labels and column 1 holds widgets; column 1 stretches to take any extra
    // width.
    final BGridPane layout = new BGridPane(2);
    layout.setValign(BValign.top);
    layout.setHalign(BHalign.left);
    layout.setColumnAlign(BHalign.fill);
    layout.setStretchColumn(1);
    layout.setColumnGap(10);
    layout.setRowGap(6);
    layout.setColorRows(true);

    //  Total Data Recovery Size
    addLabelWidgetPair(layout, text("config.totalSize.label"),
                       left(totalDataRecoverySizeFE = new BIntegerFE()), true);

    // The value is loaded after the widget is added, using the property's slot facets so the
    // editor formats it as the config declares.
    totalDataRecoverySizeFE.loadValue(BInteger.make(cfg.getDataRecoverySize()),
        cfg.getSlotFacets(BDataRecoveryConfig.dataRecoverySize));
    // Every row starts read-only; only doSetReadonly(false) makes it editable.
    totalDataRecoverySizeFE.setReadonly(true);
    // A null link name lets the framework name the link; any edit in this editor marks the whole
    // view modified so doSaveValue runs.
    linkTo(null, totalDataRecoverySizeFE, BIntegerFE.pluginModified, setModified);

    //  Number of Data Recovery Blocks
    addLabelWidgetPair(layout, text("config.numberBlocks.label"),
                       left(numberDataRecoveryBlocksFE = new BIntegerFE()), true);
    numberDataRecoveryBlocksFE.loadValue(BInteger.make(cfg.getNumberBlocks()),
        cfg.getSlotFacets(BDataRecoveryConfig.numberBlocks));
    numberDataRecoveryBlocksFE.setReadonly(true);
    linkTo(null, numberDataRecoveryBlocksFE, BIntegerFE.pluginModified, setModified);

    //  Active Directory
    activeDirectoryFE = new BTextField("", 30);
    // Each browse button gets its own command bound to its text field, so the chosen directory
    // lands in the matching row.
    activeDirButton = new BButton(new BrowseDataRecoveryDirectory(this, activeDirectoryFE));
    activeDirButton.setButtonStyle(BButtonStyle.toolBar);
    final BGridPane activeDirPane = new BGridPane(2);
    activeDirPane.add(null, activeDirectoryFE);
    activeDirPane.add(null, activeDirButton);
    addLabelWidgetPair(layout, text("config.activeDirectory.label"), left(activeDirPane), true);
    activeDirectoryFE.setText(cfg.getActiveDirectory());
    // The field is not editable and the button is disabled until doSetReadonly enables both.
    activeDirectoryFE.setEditable(false);
    activeDirButton.setEnabled(false);
    linkTo(null, activeDirectoryFE, BTextField.textModified, setModified);

    //  Persistent Directory
    persistentDirectoryFE = new BTextField("", 30);
    persistentDirButton = new BButton(new BrowseDataRecoveryDirectory(this, persistentDirectoryFE));
    persistentDirButton.setButtonStyle(BButtonStyle.toolBar);
    final BGridPane persistentDirPane = new BGridPane(2);
    persistentDirPane.add(null, persistentDirectoryFE);
    persistentDirPane.add(null, persistentDirButton);
    addLabelWidgetPair(layout, text("config.persistentDirectory.label"),
                       left(persistentDirPane), true);
    persistentDirectoryFE.setText(cfg.getPersistentDirectory());
    persistentDirectoryFE.setEditable(false);
    persistentDirButton.setEnabled(false);
    linkTo(null, persistentDirectoryFE, BTextField.textModified, setModified);

    //  Full Policy
    addLabelWidgetPair(layout, text("config.fullPolicy.label"),
                       left(activeFullPolicyFE = new BFrozenEnumFE()), true);
    activeFullPolicyFE.loadValue(cfg.getActiveFullPolicy(),
      cfg.getSlotFacets(BDataRecoveryConfig.activeFullPolicy));
    activeFullPolicyFE.setReadonly(true);
    linkTo(null, activeFullPolicyFE, BBooleanFE.pluginModified, setModified);

    //  Storage Capacity
    addLabelWidgetPair(layout, text("config.storageCapacity.label"),
                       left(persistentCapacityFE = new BDataRecoveryPersistenceCapacityFE()), true);
    persistentCapacityFE.loadValue(cfg.getPersistentStorageCapacity(),
      cfg.getSlotFacets(BDataRecoveryConfig.persistentStorageCapacity));
    persistentCapacityFE.setReadonly(true);
    linkTo(null, persistentCapacityFE, BDataRecoveryPersistenceCapacityFE.pluginModified, setModified);

    // Registration is done here because the constructor turns off auto-registration;
    // Integer.MAX_VALUE sets the depth of the subscription, and changes arrive in
    // handleComponentEvent.
    registerForComponentEvents(cfg, Integer.MAX_VALUE);

    setContent(layout);
  }

  /**
   * Save the UI changes to the DataRecoveryConfig.
   */
  protected final BObject doSaveValue(final BObject value, final Context c)
    throws Exception
  {
    final BDataRecoveryConfig config = (BDataRecoveryConfig)value;

    // Every editor is read back, including read-only ones, so unchanged values are written back as
    // they were loaded.
    config.setDataRecoverySize(((BInteger)totalDataRecoverySizeFE.saveValue(c)).getInt());

    config.setNumberBlocks(((BInteger)numberDataRecoveryBlocksFE.saveValue(c)).getInt());

    // Directory text is stored exactly as shown, without the trimming that handleComponentEvent
    // applies to incoming values.
    config.setActiveDirectory(activeDirectoryFE.getText());

    config.setPersistentDirectory(persistentDirectoryFE.getText());

    config.setActiveFullPolicy((BDataRecoveryFullPolicy)activeFullPolicyFE.saveValue(c));

    config.setPersistentStorageCapacity((BDataRecoveryPersistenceCapacity)persistentCapacityFE.saveValue(c));

    // The same config instance that was passed in is returned, now updated in place.
    return config;
  }

  /**
   * Handles the uneditability of this component depending on whether it's readonly.
   * @param readonly true if readonly, false if read/write.
   */
  public final void doSetReadonly(final boolean readonly)
  {
    final boolean editable = !readonly;

    totalDataRecoverySizeFE.setReadonly(readonly);
    numberDataRecoveryBlocksFE.setReadonly(readonly);

    // Text fields need both the enabled and the editable flag; the browse buttons only need
    // enabled.
    activeDirectoryFE.setEnabled(editable);
    activeDirectoryFE.setEditable(editable);
    activeDirButton.setEnabled(editable);

    persistentDirectoryFE.setEnabled(editable);
    persistentDirectoryFE.setEditable(editable);
    persistentDirButton.setEnabled(editable);

    activeFullPolicyFE.setReadonly(readonly);
    persistentCapacityFE.setReadonly(readonly);
  }

  /**
   * Listen for changes to the DataRecoveryConfig making sure nobody else is
   * changing it behind our backs.
   * @param event The event being propagated.
   */
  public final void handleComponentEvent(final BComponentEvent event)
  {
    // Only property changes coming from a data recovery config are handled here; a config property
    // with no branch below is ignored.
    if (event.getSlot().isProperty())
    {
      if (event.getSourceComponent() instanceof BDataRecoveryConfig)
      {
        final BDataRecoveryConfig cfg = (BDataRecoveryConfig)event.getSourceComponent();
        final Property property = event.getSlot().asProperty();
        // The value is read from the config instead of from the event, so the widget shows the
        // current value.
        final BValue value = cfg.get(property);

        if (property == BDataRecoveryConfig.dataRecoverySize)
        {
          // The handle is null before doLoadValue and after deactivated, so an event at those
          // times is skipped.
          if (totalDataRecoverySizeFE != null)
            totalDataRecoverySizeFE.loadValue((BInteger)value,
              cfg.getSlotFacets(BDataRecoveryConfig.dataRecoverySize));
        }
        else if (property == BDataRecoveryConfig.numberBlocks)
        {
          if (numberDataRecoveryBlocksFE != null)
            numberDataRecoveryBlocksFE.loadValue((BInteger)value,
              cfg.getSlotFacets(BDataRecoveryConfig.numberBlocks));
        }
        else if (property == BDataRecoveryConfig.activeDirectory)
        {
          // Whitespace around the stored directory string is trimmed before it is shown.
          if (activeDirectoryFE != null)
            activeDirectoryFE.setText(value.toString().trim());
        }
        else if (property == BDataRecoveryConfig.persistentDirectory)
        {
          if (persistentDirectoryFE != null)
            persistentDirectoryFE.setText(value.toString().trim());
        }
        else if (property == BDataRecoveryConfig.activeFullPolicy)
        {
          if (activeFullPolicyFE != null)
            activeFullPolicyFE.loadValue((BDataRecoveryFullPolicy)value,
              cfg.getSlotFacets(BDataRecoveryConfig.activeFullPolicy));
        }
        else if (property == BDataRecoveryConfig.persistentStorageCapacity)
        {
          if (persistentCapacityFE != null)
            persistentCapacityFE.loadValue((BDataRecoveryPersistenceCapacity)value,
              cfg.getSlotFacets(BDataRecoveryConfig.persistentStorageCapacity));
        }
      }
      else
      {
        super.handleComponentEvent(event);
      }
    }
    else
    {
      super.handleComponentEvent(event);
    }
  }


///////////////////////////////////////////////////////////////////////////
// Private Methods
///////////////////////////////////////////////////////////////////////////

  /**
   * Returns the named NLS text from the current module's lexicon.
   *
   * @return The localized text for the given key.
   */
  private static final String text(final String key)
  {
    // Keys are prefixed with "DataRecoveryService."; for example text("config.fullPolicy.label")
    // looks up "DataRecoveryService.config.fullPolicy.label" in the platDataRecovery lexicon.
    return lex.getText(new StringBuffer("DataRecoveryService.").append(key).toString

                      ());
  }

  /**
   * Left-justify the given widget in a container.
   *
   * @return The container with left-justified widget.
   */
  private static final BWidget left(final BWidget widget)
  {
    // A one-column, left-aligned pane keeps the widget at its preferred width instead of filling
    // the stretched grid column.
    final BGridPane pane = new BGridPane(1);

    pane.setHalign(BHalign.left);
    pane.setColumnAlign(BHalign.left);
    pane.add(null, widget);
    return pane;
  }

  /**
   * Adds a (label, widget) pair to the given grid pane.
   */
  private static final void addLabelWidgetPair(final BGridPane pane, final String text,
                                               final BWidget widget, final boolean b)
  {
    // The label's slot name comes from its trimmed text cut to ten characters; for example "Number
    // of Blocks" becomes "Number of " before escaping.
    String trimmedText = text.trim();

    if (trimmedText.length() > 10)
    {
      trimmedText = trimmedText.substring(0, 10);
    }

    // The escaped name is checked against the pane's existing slots, so two labels with the same
    // first ten characters still get distinct slot names.
    final String uniqueName = ObjectUtil.generateUniqueName(SlotPath.escape(
      trimmedText), new NameContainer(pane));

    // The label shows the full untrimmed text, and the flag decides whether it is bold; the widget
    // is added under a null name.
    pane.add(uniqueName, makeLabel(text, b));
    pane.add(null, widget);
  }

  /**
   * Make the label for this field.
   */
  public static final BLabel makeLabel(final String text, final boolean bold)
  {
    return makeLabel(text, bold, BHalign.left);
  }

  /**
   * Make the label for this field.
   */
  public static final BLabel makeLabel(final String text, final boolean b, final BHalign align)
  {
    // A null text becomes an empty label instead of being passed on.
    final BLabel label = new BLabel(text == null ? "" : text, align);

    if (b)
    {
      label.setFont(BOLD_TEXT_FONT);
    }

    return label;
  }

  /** Zero out uninitializeds. */
  private final void initFields()
  {
    totalDataRecoverySizeFE = null;
    numberDataRecoveryBlocksFE = null;
    activeDirectoryFE = null;
    activeDirButton = null;
    persistentDirectoryFE = null;
    persistentDirButton = null;
    activeFullPolicyFE = null;
    persistentCapacityFE = null;
  }

///////////////////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////////////////

  public BDataRecoveryConfigEditor()
  {
    initFields();
    // Turning this off makes doLoadValue's explicit registration, with its chosen depth, the only
    // subscription.
    autoRegisterForComponentEvents = false;
  }

///////////////////////////////////////////////////////////////////////////
// Statics
///////////////////////////////////////////////////////////////////////////

  /**
   * A Command for invoking a file chooser to specify one of the DataRecovery
   * directories.
   */
  private static class BrowseDataRecoveryDirectory
    extends Command
  {
    /**
     * Get the icon for this command.
     */
    public BImage getIcon() { return openIcon; }

    /**
     * Invoke the file chooser and update the widget.
     */
    public CommandArtifact doInvoke()
    {
      // Each browse opens a new directory chooser. A cancelled dialog returns null and leaves the
      // text unchanged.
      final BOrd ord = BDirectoryChooser.make(getOwner()).show();
      if (ord != null)
      {
        // Only the body of the last query in the parsed ord goes into the field, so the field
        // holds the path part without any earlier scheme prefixes.
        final OrdQuery[] q = ord.parse();
        directory.setText(q[q.length-1].getBody());
        // An explicit repaint makes the new text show at once.
        directory.repaint();
      }

      // No artifact is returned, so the browse action cannot be undone.
      return null;
    }

    /**
     * Constructor loads up the widget these buttons will be
     * affecting.
     */
    public BrowseDataRecoveryDirectory(final BWidget widget,
      final BTextField directory)
    {
      // The owner widget is passed to the superclass and becomes the parent of the chooser through
      // getOwner; the empty string gives the command no label, so only the icon shows.
      super(widget, "");
      this.directory = directory;
    }

    /** @-.internal.-@ */
    BTextField directory;
  }

///////////////////////////////////////////////////////////////////////////
// NameContainer
///////////////////////////////////////////////////////////////////////////

  /**
   * The NameContainer is used to check for duplicates when creating unique
   * property names.
   */
  private static final class NameContainer implements ObjectUtil.NameContainer
  {
    /** @-.internal.-@ */
    public final boolean contains(final String name)
    {
      boolean retVal = false;

      // A name counts as taken whenever the wrapped complex already has a slot of that name;
      // generateUniqueName uses this to avoid clashes.
      if (complex.getSlot(name) != null)
        retVal = true;

      return retVal;
    }

    /** Zero out uninitializeds. */
    private final void initFields()
    {
      complex = null;
    }


    public NameContainer(final BComplex target)
    {
      initFields();
      // The target is the grid pane whose slots are checked for clashing names.
      complex = target;
    }

    /** @-.internal.-@ */
    BComplex complex;
  }


  public static final Type TYPE;

  /**
   * One icon instance is shared by every browse command.
   */
  static BImage openIcon;
  private static final BFont BOLD_TEXT_FONT;
  private static final Lexicon lex;

  static
  {
    // The type, icon, bold font and lexicon are all resolved once, when the class is loaded.
    TYPE = Sys.loadType(BDataRecoveryConfigEditor.class);

    openIcon = BImage.make("module://icons/x16/open.png");

    // The bold font comes from the widget theme and is used for every label made with the bold
    // flag.
    BOLD_TEXT_FONT = Theme.widget().getBoldText();

    lex = Lexicon.make("platDataRecovery");
  }

}
