/*
 * Builds and opens a step wizard that lets a user run unicode and/or timezone updates on the
 * database devices of one network. The user ticks the updates to run, picks databases from check
 * lists, picks a timestamp storage policy for the timezone path, and then watches the update jobs.
 * Routers attached to steps read the checkboxes, check lists and radio buttons, which are instance
 * fields shared with the widget factories, when the user moves forward. Job steps are built inside
 * routers, so each updater receives only the databases selected at that moment.
 */
package com.tridium.rdb.util;

import com.tridium.rdb.util.history.BHistoryTimezoneUpdater;
import com.tridium.rdb.util.history.BHistoryUnicodeUpdater;
import com.tridium.ui.wizard.step.IWizardView;
import com.tridium.ui.wizard.step.StepArtifact;
import com.tridium.ui.wizard.step.StepModel;
import com.tridium.ui.wizard.step.StepWizardModel;
import com.tridium.ui.wizard.step.WidgetUiHandler;
import com.tridium.ui.wizard.step.WizardStep;
import com.tridium.ui.wizard.step.util.WizardHeaderUiHandler;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.rdb.BRdbms;
import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.wizard.BWizard;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.util.Lexicon;

/**
 * RdbmsUpdateWizard runs unicode and/or timezone updates on the
 * databases beneath an RdbmsNetwork.
 */
public class RdbmsUpdateWizard
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private RdbmsUpdateWizard(BWidget owner, BRdbmsNetwork rdbmsNetwork, Context cx)
  {
    this.owner        = owner;
    this.rdbmsNetwork = rdbmsNetwork;
    this.cx           = cx;
  }

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////
  
  public static RdbmsUpdateWizard make(BWidget owner, BRdbmsNetwork rdbmsNetwork, Context cx)
  {
    // Only builds the object; nothing is shown until doInvoke is called.
    return new RdbmsUpdateWizard(owner, rdbmsNetwork, cx);
  }
  
  public CommandArtifact doInvoke()
  {
    // The owner widget is handed to BWizard as the dialog's owner, and the whole step graph is
    // built fresh on each call.
    BWizard.open(owner, makeWizardModel());
    // The wizard is opened directly, so no command artifact is returned.
    return null;
  }
  
////////////////////////////////////////////////////////////////
// WizardStep definition
////////////////////////////////////////////////////////////////

  private WizardModel makeWizardModel()
  {
    // steps
    WizardStep step1                 = makeStep(STEP1_TITLE, STEP1_DESC, makeStep1Widget()); //choose operation
    // Each check list is filled once here with every device of the network, so the unicode and
    // timezone paths start from the same database choices but keep separate selections.
    WizardStep unicodeSelectDbStep   = makeStep(STEP2_UNICODE_TITLE, STEP2_UNICODE_DESC, makeSelectDbsWidget(unicodeDbList)); 
    WizardStep timezoneSelectDbStep  = makeStep(STEP2_TIMEZONE_TITLE, STEP2_TIMEZONE_DESC, makeSelectDbsWidget(timezoneDbList));    
    WizardStep step4                 = makeStep(STEP3_TIMEZONE_TITLE, STEP3_TIMEZONE_DESC, makeSpecifyTimezonePolicyWidget());    

    // Only the timezone database step has a fixed successor, the storage policy step; the other
    // steps rely on routers.
    timezoneSelectDbStep.setNext(step4);
    
    // routers
    step1.setRouter(new WizardStep.IRouter()
    {
      public WizardStep next(StepArtifact artifact, StepModel stepModel, IWizardView view, Context context)
      {
        // If both boxes are ticked, the unicode path is taken first, and its router later chains
        // into the timezone path. If neither box is ticked, the router returns step1 itself, so
        // the wizard stays on the first page.
        if (step1UnicodeUpdateCb.isSelected())         // unicode
          return unicodeSelectDbStep;
        else if (step1TimezoneUpdateCb.isSelected())   // timezone
          return timezoneSelectDbStep;
        else
          return step1;
      }
    });

    unicodeSelectDbStep.setRouter(new WizardStep.IRouter()
    {
      public WizardStep next(StepArtifact artifact, StepModel stepModel, IWizardView view, Context context)
      {
        // The job step is created on each call, so the updater's database ords reflect the check
        // list selection at the moment the user presses next.
        WizardStep runUnicodeUpdateStep = makeStep(STEP3_UNICODE_TITLE, STEP3_UNICODE_DESC, 
                                                   makeJobProgressWidget(unicodeDbList, new BHistoryUnicodeUpdater()));
        // When timezone was also ticked, the unicode job step leads on to the timezone database
        // step, which then goes on to step4 through its fixed successor.
        if (step1TimezoneUpdateCb.isSelected())               // timezone also selected
          runUnicodeUpdateStep.setNext(timezoneSelectDbStep);
        return runUnicodeUpdateStep;
      }
    });
    
    step4.setRouter(new WizardStep.IRouter()
    {
      public WizardStep next(StepArtifact artifact, StepModel stepModel, IWizardView view, Context context)
      {
        BHistoryTimezoneUpdater updater = new BHistoryTimezoneUpdater(); 
        // stationTzRb is already set because makeWizardModel builds the policy widget before any
        // router can run; the station button is preselected, so the station policy is the default.
        updater.setCurrentTimestampStoragePolicy(stationTzRb.isSelected() ? BStoredTimeZone.stationTimeZone : BStoredTimeZone.historyConfigTimeZone);
        // The final step runs the timezone job over the databases selected in timezoneDbList.
        return makeStep(STEP4_TIMEZONE_TITLE, STEP4_TIMEZONE_DESC, makeJobProgressWidget(timezoneDbList, updater));
      }
    });
    
    // wizard model    
    StepModel stepModel = StepModel.make(step1);
    // Navigation always starts at the operation choice step.
    return new StepWizardModel(stepModel, WIZARD_DIALOG_TITLE);
  }

  private static WizardStep makeStep(String title, String desc, BWidget widget)
  {
    // Wraps the body widget with a header that shows the wizard icon, title and description.
    WizardHeaderUiHandler header = new WizardHeaderUiHandler(WIZARD_ICON, title, desc, new WidgetUiHandler(widget));
    return new WizardStep(header);
  }

////////////////////////////////////////////////////////////////
// Wizard Step Widget factory
////////////////////////////////////////////////////////////////

  /** Initially the user chooses whether the wizard should perform
   *  unicode updates and whether timezone updates should be performed.
   */
  private BWidget makeStep1Widget()
  {
    // A one-column grid in which the null widget sits between the two checkboxes as a spacer.
    BGridPane gridPane = new BGridPane(1, new BWidget[] {step1UnicodeUpdateCb, new BNullWidget(), step1TimezoneUpdateCb});
    gridPane.setHalign(BHalign.left);
    gridPane.setValign(BValign.top);
    return new BBorderPane(gridPane, BInsets.make(10));
  }

  /** When performing unicode and/or timezone updates, the user
   *  chooses the databases on which updates should be performed.
   */
  private BWidget makeSelectDbsWidget(BCheckList list)
  {
    // Adds an entry for every device; if the network is null, the list stays empty.
    BRdbms[] dbs = getDatabases();
    for (int i=0; i<dbs.length; i++)
      list.addItem(DATABASE_ICON, new DbEntry(dbs[i].getDisplayName(null), dbs[i].getHandleOrd())); 

    // Returns the list itself inside the border pane, so later getSelectedItems calls on that list
    // see what the user ticked.
    return new BBorderPane(list, BInsets.make(10));
  } 

  /** During the actual updates, the user is shown the progress
   *  of the update job.
   */
  private BWidget makeJobProgressWidget(BCheckList dbList, BRdbmsUpdater updater)
  {
    // The ords must be set before the monitor pane is built around the updater; an empty selection
    // gives an empty ord list.
    updater.setDatabaseOrds(getDbOrdList(dbList));
    return new BJobMonitorPane(updater, rdbmsNetwork);
  }
  
  /** Before performing timezone updates, the user first chooses the 
   *  policy that identifies the timezone being used for general timestamp
   *  storage.
   */
  private BWidget makeSpecifyTimezonePolicyWidget()
  {
    // Sharing one toggle group makes the two radio buttons mutually exclusive.
    ToggleCommandGroup grp = new ToggleCommandGroup();
    // The third argument preselects this button.
    stationTzRb            = new BRadioButton(grp, STATION_TIMEZONE_STORAGE, true);
    historyConfigTzRb      = new BRadioButton(grp, HISTORY_CONFIG_TIMEZONE_STORAGE); 
    
    BGridPane gridPane = new BGridPane(1, new BWidget[] {stationTzRb, historyConfigTzRb});
    gridPane.setHalign(BHalign.left);
    gridPane.setValign(BValign.top);
    return new BBorderPane(gridPane, BInsets.make(10));
  }

////////////////////////////////////////////////////////////////
// Internal helpers
////////////////////////////////////////////////////////////////

  /** Prepare a list of ords, each identifying a selected database 
   *  to include in the updates.
   */
  private static BOrdList getDbOrdList(BCheckList dbList)
  {
    // Selected items are DbEntry objects, because makeSelectDbsWidget adds only DbEntry instances.
    // For example, ticking 2 of 3 databases yields 2 ords in selection order.
    Object[] selectedDbs = dbList.getSelectedItems();
    BOrd[] ords = new BOrd[0];
    Array array = new Array(BOrd.class);
    for (int i = 0; i < selectedDbs.length; i++)
      array.add(((DbEntry)selectedDbs[i]).dbOrd);
    // The empty array above is replaced here, so zero selected items gives a zero-length array
    // rather than null.
    ords = (BOrd[])array.trim();

    return BOrdList.make(ords);
  }
  
  /** Gather the Rdbms devices available beneath the target RdbmsNetwork    
   */
  private BRdbms[] getDatabases()
  {
    // A null network yields no databases instead of failing, so the check lists simply come up
    // empty.
    if (rdbmsNetwork == null)
      return new BRdbms[0];
    
    Array array = new Array(BRdbms.class);    
    // Every device of the network is copied into an Array typed as BRdbms, and the trimmed result
    // is cast to BRdbms[].
    array.addAll(rdbmsNetwork.getDevices());
    return (BRdbms[])array.trim();
  }

////////////////////////////////////////////////////////////////
// Strings from lexicon
////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make(RdbmsUpdateWizard.class);
  
  /**
   * Both icons come from the standard icon set; the wizard icon appears in every step header.
   */
  private static final BImage WIZARD_ICON = BImage.make(BIcon.std("wizard.png"));
  private static final BImage DATABASE_ICON = BImage.make(BIcon.std("database.png"));
  
  /**
   * Each title and description is read once, when the class loads, from the lexicon for this
   * class.
   */
  private static final String WIZARD_DIALOG_TITLE                = lex.getText("rdb.wizard.dialog.title");
  private static final String STEP1_TITLE                        = lex.getText("rdb.wizard.step1.title");
  private static final String STEP1_DESC                         = lex.getText("rdb.wizard.step1.description");
  private static final String STEP2_UNICODE_TITLE                = lex.getText("rdb.wizard.step2.unicode.title");
  private static final String STEP2_UNICODE_DESC                 = lex.getText("rdb.wizard.step2.unicode.description");
  private static final String STEP2_TIMEZONE_TITLE               = lex.getText("rdb.wizard.step2.timezone.title");
  private static final String STEP2_TIMEZONE_DESC                = lex.getText("rdb.wizard.step2.timezone.description");
  private static final String STEP3_UNICODE_TITLE                = lex.getText("rdb.wizard.step3.unicode.title");
  private static final String STEP3_UNICODE_DESC                 = lex.getText("rdb.wizard.step3.unicode.description");
  private static final String STEP3_TIMEZONE_TITLE               = lex.getText("rdb.wizard.step3.timezone.title");
  private static final String STEP3_TIMEZONE_DESC                = lex.getText("rdb.wizard.step3.timezone.description");
  private static final String STEP4_TIMEZONE_TITLE               = lex.getText("rdb.wizard.step4.timezone.title");
  private static final String STEP4_TIMEZONE_DESC                = lex.getText("rdb.wizard.step4.timezone.description");

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  // radio button labels
  private final static String STATION_TIMEZONE_STORAGE = "Timestamps are being stored using the station timezone";
  /**
   * These radio labels are fixed English strings, unlike the other texts, which come from the
   * lexicon.
   */
  private final static String HISTORY_CONFIG_TIMEZONE_STORAGE = "Timestamps are being stored using the history config timezone";
  
  /**
   * The owner is stored only so that doInvoke can parent the wizard dialog.
   */
  private BWidget owner;
  private BRdbmsNetwork rdbmsNetwork;
  private Context cx;
  
  // step1
  private BCheckBox step1UnicodeUpdateCb = new BCheckBox(lex.getText("rdb.wizard.step1.unicodeCbLabel"));
  /**
   * Both checkboxes start unticked, so on the first step the router returns step1 until one of
   * them is ticked.
   */
  private BCheckBox step1TimezoneUpdateCb = new BCheckBox(lex.getText("rdb.wizard.step1.timezoneCbLabel"));

  // db choosers
  private BCheckList unicodeDbList    = new BCheckList();
  /**
   * The two paths use separate lists, so the unicode and timezone database selections are
   * independent.
   */
  private BCheckList timezoneDbList   = new BCheckList();

  // specify storage timezone 
  private BRadioButton stationTzRb;
  /**
   * Both buttons are assigned only by makeSpecifyTimezonePolicyWidget.
   */
  private BRadioButton historyConfigTzRb;
  
////////////////////////////////////////////////////////////////
// Inner classes
////////////////////////////////////////////////////////////////

  private class DbEntry
  {
    /**
     * toString supplies the label shown in the check list, while dbOrd travels with the entry so
     * that getDbOrdList can turn the selection back into database ords.
     */
    DbEntry(String displayName, BOrd dbOrd) { this.displayName = displayName; this.dbOrd = dbOrd; }
    public String toString() { return displayName; }
    
    private BOrd dbOrd;
    private String displayName;
  }

}
