/*
 * Filters rows of the station software status table by status and by installable name, and builds
 * the dialog that edits such a filter. Chosen statuses live twice: as the statusValues int array
 * that accept() tests, and as the statusString property, a '|'-joined list of lexicon texts.
 * includeStatus and excludeStatus change the array and reformat the text; a change to the text
 * property is parsed back into the array through changed(). Name matching uses lower-cased
 * PatternFilters parsed lazily from partNamePattern and dropped whenever that property changes.
 */
package com.tridium.provisioning.ui.software;

import com.tridium.ui.BOptionDialog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.list.ListSelection;
import javax.baja.ui.pane.BGridPane;
import javax.baja.nre.util.Array;
import javax.baja.util.IFilter;
import javax.baja.util.PatternFilter;
import javax.baja.nre.util.TextUtil;

/**
 * Used to filter view of StationSoftwareStatusTable.
 */
public class BStationSoftwareFilter
  extends BComponent
  implements IFilter
{
  
  /**
   * Constructor
   */
  public BStationSoftwareFilter()
  { 
    // Starts with no statuses; formatStatusString then writes the matching joined text into
    // statusString, so both forms agree from construction on.
    statusValues = new int[0];
    formatStatusString();
  }
  
  /**
   * Returns true if row is to be included in display.
   */
  public final boolean accept(Object obj)
  {
    // The cast assumes the table passes only SoftwareTableRow objects; any other object throws
    // ClassCastException.
    SoftwareTableRow row = (SoftwareTableRow) obj;

    // Rows with an action and the progress (8) / result (16) status rows are always displayed.
    if ((row.getAction() != 0) || (row.getStatus() == 8) || (row.getStatus() == 16)) return true;
    
    // Both tests must pass, but each passes on its own when its part of the filter is disabled, so
    // a filter with both parts off accepts every row.
    return (acceptStatus(row) && acceptName(row));
  }

  public boolean getIsEnabled()
  {
    // False only when both parts are off, in which case accept() returns true for every row.
    return getIsStatusEnabled() || getIsNameEnabled();
  }
  
//////////////////////////////////////////////////////////////////
// Status
//////////////////////////////////////////////////////////////////

  protected synchronized boolean acceptStatus(SoftwareTableRow row)
  {
    if (!getIsStatusEnabled()) return true;

    // status value must be a value configured for filter 
    for (int i=0; i<statusValues.length; i++)
    {
      // An empty statusValues array rejects every row that reaches this test while the status part
      // is enabled.
      if (row.getStatus() == statusValues[i]) return true;
    }
    return false;
  }

//////////////////////////////////////////////////////////////////
// Installable Name
//////////////////////////////////////////////////////////////////

  protected boolean acceptName(SoftwareTableRow row)
  {
    if (!getIsNameEnabled()) return true;

    // A null part name is tested as an empty string, so the filters never receive null.
    String str = row.getPartName() == null ? "" : row.getPartName();
    PatternFilter[] filters = getNameFilters();
    boolean matched = false;
    for (int i=0; i<filters.length; i++)
    {
      // The patterns (in getNameFilters) and the name are both lower-cased, which makes the match
      // case-insensitive; the first matching pattern ends the loop.
      if (filters[i].accept(TextUtil.toLowerCase(str))) 
      {
        matched = true;
        break;
      }
    }
    
    // Exclude mode inverts the result: a name matching any pattern is accepted in include mode and
    // rejected in exclude mode. If no filter was parsed, nothing matches, so include mode rejects
    // and exclude mode accepts every such row.
    return getPartNameExclude() ? !matched : matched;
  }

  public PatternFilter[] getNameFilters()
  {
    // The parsed list is cached until changed() resets it to null on a partNamePattern change.
    if (nameFilters == null)
    {
      nameFilters = PatternFilter.parseList(TextUtil.toLowerCase(getPartNamePattern()));
    }
    return nameFilters;
  }
  
//////////////////////////////////////////////////////////////////
// Internal
//////////////////////////////////////////////////////////////////

  public synchronized void includeStatus(int statusValue)
  {
    // Wraps the value so the single and array forms share the same skip rules and the same
    // reformat.
    includeStatus(new int[]{statusValue});
  }

  public synchronized void includeStatus(int[] newStatusValues)
  {
    boolean mod = false;
    for (int i=0; i<newStatusValues.length; i++)
    {
      // A value whose low 8 bits are all zero, such as 0 or 256, is never stored; 8 and 16 are
      // skipped because accept() always shows those rows without consulting the filter.
      if ((newStatusValues[i]&0xff) == 0) continue;  // exclude action flags
      if ( newStatusValues[i] == 8) continue;  // exclude
      if ( newStatusValues[i] == 16) continue;  // exclude
      
      // Duplicates are ignored. Each new value goes to the front of a one-larger copy, so
      // including [2, 4, 18] into an empty filter leaves statusValues as [18, 4, 2].
      if (indexOfStatus(newStatusValues[i]) >= 0) continue;
      int[] tmp = new int[statusValues.length+1];
      tmp[0] = newStatusValues[i];
      System.arraycopy(statusValues, 0, tmp, 1, statusValues.length);
      statusValues = tmp;
      mod = true;
    }
    // statusString is rewritten only when the array changed, so a call that adds nothing leaves
    // the property alone.
    if (mod) formatStatusString();
  }
  
  public synchronized void excludeStatus(int statusValue)
  {
    excludeStatus(new int[]{statusValue});
  }

  public synchronized void excludeStatus(int[] newStatusValues)
  {
    boolean mod = false;
    for (int i=0; i<newStatusValues.length; i++)
    {
      // Same skip rules as includeStatus, so a value that could never have been stored is not
      // looked up.
      if ((newStatusValues[i]&0xff) == 0) continue;  // exclude action flags
      if ( newStatusValues[i] == 8) continue;  // exclude
      if ( newStatusValues[i] == 16) continue;  // exclude
      
      int index = indexOfStatus(newStatusValues[i]);
      if (index < 0) continue;

      // Rebuilds the array without the found slot: removing 4 from [18, 4, 2] (index 1) copies 18
      // before it and 2 after it, giving [18, 2]; the bounds checks skip an empty copy at either
      // end.
      int[] tmp = new int[statusValues.length-1];
      if (index > 0) System.arraycopy(statusValues, 0, tmp, 0, index);
      if (index < (statusValues.length - 1))
        System.arraycopy(statusValues, index+1, tmp, index, statusValues.length-index-1);
      statusValues = tmp;
      mod = true;
    }
    if (mod) formatStatusString();
  }

  /**
   * Returns the first index holding the value, or -1 when it is absent; callers already hold the
   * same monitor, which Java lets them re-enter.
   */
  private synchronized int indexOfStatus(int statusValue)
  {
    for (int i=0; i<statusValues.length; i++)
    {
      if (statusValues[i] == statusValue) return i;
    }
    return -1;
  }
  
//////////////////////////////////////////////////////////////////
// Text formatting
//////////////////////////////////////////////////////////////////

  public String[] getStatusStrings()
  {
    // Splits on the same separator formatStatusString joins with; the result holds display texts,
    // not status codes.
    return TextUtil.split(getStatusString(), '|');
  }
  
  public static String[] getAvailableStrings()
  {
    // One code per distinct text: 4 stands for the text shared with 2 and 18, and 32 for the text
    // shared with 34, so the dialog lists each text once.
    return new String[] {
      statusToString(20),
      statusToString(4),
      statusToString(24),
      statusToString(32),
      statusToString(40),
    };
  }
  
  public static String statusToString(int statusVal)
  {
    // Several codes share one lexicon key, so this mapping is many-to-one and cannot be reversed
    // on its own; codes outside the switch return the empty string.
    switch(statusVal)
    {
      case 20:
        return TYPE.getModule().getLexicon().getText("StationSoftwareView.status.notInstalled");

      case 24:
        return TYPE.getModule().getLexicon().getText("StationSoftwareView.status.badInstallable");
        
      case 32:
      case 34:
        return TYPE.getModule().getLexicon().getText("StationSoftwareView.status.badTarget");
        
      case 40:
        return TYPE.getModule().getLexicon().getText("StationSoftwareView.status.noLocal");
        
      case 2:
      case 4:
      case 18:
        return TYPE.getModule().getLexicon().getText("StationSoftwareView.status.upToDate");
    }
    return "";
  }
  
  public static int[] stringToStatus(String str)
  {
    // The lookup is by exact text, so a text that is not one of the mapped lexicon texts yields an
    // empty array and selects nothing.
    Array list = (Array)getStatusTextMap().get(str);
    if (list == null) return new int[0];
    
    // Returns every code sharing the text, in the order getStatusTextMap added them; the
    // up-to-date text gives [2, 4, 18].
    int[] result = new int[list.size()];
    for (int i=0; i<list.size(); i++)
    {
      result[i] = ((Integer)list.get(i)).intValue();
    }
    return result;
  }
  
  private static Map getStatusTextMap()
  {
    // Built on first use from the codes statusToString knows plus 0, and shared by every instance.
    if (statusTextMap == null)
    {
      statusTextMap = new HashMap();
      updateStatusMapEntry(0, statusTextMap);
      updateStatusMapEntry(2, statusTextMap);
      updateStatusMapEntry(4, statusTextMap);
      updateStatusMapEntry(18, statusTextMap);
      updateStatusMapEntry(20, statusTextMap);
      updateStatusMapEntry(24, statusTextMap);
      updateStatusMapEntry(32, statusTextMap);
      updateStatusMapEntry(34, statusTextMap);
      updateStatusMapEntry(40, statusTextMap);
    }
    return statusTextMap;
  }

  /**
   * Groups codes by display text: each code is appended to the list stored under its text, so
   * codes with the same lexicon key end up in one entry.
   */
  private static void updateStatusMapEntry(int statusValue, Map map)
  {
    String str = statusToString(statusValue);
    Array entry = (Array)map.get(str);
    if (entry == null) 
    {
      entry = new Array();
      map.put(str, entry);
    }
    entry.add(new Integer(statusValue));
  }
  
  public void parseStatusString()
  {
    // Skipped while formatStatusString is writing the property; otherwise the text it just wrote
    // would be parsed back and replace the array, turning a lone 4 into 2, 4 and 18.
    if (formatting) return;
    // Locks on the static statusString Property, which every instance shares, so parsing and
    // formatting are serialized across all filters, not just this one.
    synchronized(statusString)
    {
      String[] textVals = getStatusStrings();
      // Codes are gathered into a fixed buffer of 50 and then trimmed to the number found; a text
      // that maps to nothing adds no codes.
      int[] vals = new int[50];
      int valCount = 0;
      for (int i=0; i<textVals.length; i++)
      {
        int[] stats = stringToStatus(textVals[i]);
        for (int m=0; m<stats.length; m++)
        {
          vals[valCount++] = stats[m];
        }
      }
      
      int[] vals2 = new int[valCount];
      System.arraycopy(vals, 0, vals2, 0, valCount);
      // The whole array is replaced rather than merged, so any code whose text is absent from
      // statusString is dropped.
      statusValues = vals2;
    }
  }
  
  public void formatStatusString()
  {
    synchronized(statusString)
    {
      formatting = true;
      StringBuffer txt = new StringBuffer();
      // The HashSet removes repeated texts, so [18, 4, 2] yields a single text; its iteration
      // order is unspecified, so the order of texts in statusString need not follow statusValues.
      HashSet set = new HashSet();
      for (int i=0; i<statusValues.length; i++)
      {
        set.add(statusToString(statusValues[i]));
      }
      for (Iterator it = set.iterator(); it.hasNext(); )
      {
        if (txt.length() > 0) txt.append("|");
        txt.append(it.next());
      }
      setStatusString(txt.toString());
      formatting = false;
    }
  }
  
  /**
   * True only while formatStatusString is writing statusString; parseStatusString checks it to
   * ignore that self-made change.
   */
  private boolean formatting = false;
  
  public void changed(Property prop, Context context)
  {
    // A new status text is parsed into statusValues, and a new name pattern clears nameFilters so
    // the next getNameFilters call parses it again.
    if (prop == statusString) parseStatusString();
    if (prop == partNamePattern) nameFilters = null;
  }

//////////////////////////////////////////////////////////////////
// Filter Prompt
//////////////////////////////////////////////////////////////////

  private static class Prompt
  { 
    private BDialog dialog = null;
    
    private BCheckList statusCheckList;
    private BTextField installableNameTextField;
    private BRadioButton includeButton;
    
    /**
     * Single-column outer pane given to the dialog as its content; the constructor fills it with
     * one three-column grid.
     */
    private BGridPane pane = new BGridPane(1);
    public BGridPane getPane() { return pane; }
    
    protected void setDialog(BDialog d) { dialog = d; }
  
    private Prompt(BWidget owner, BStationSoftwareFilter filter)
    {
      // Each row holds an enable check box, an editor (check list or text field), and its side
      // controls (buttons or include/exclude radios).
      BGridPane innerPane = new BGridPane(3);
      innerPane.setRowGap(6);
      innerPane.setColumnAlign(BHalign.fill);

      // A null filter is replaced by a default one, so the widgets start with nothing checked, an
      // empty pattern, include mode and both parts disabled.
      if (filter == null) filter = new BStationSoftwareFilter();

      // Status check list
      statusCheckList = new BCheckList();
      statusCheckList.setModel(new StatusListModel());
      ListSelection lSel = statusCheckList.getSelection();

      String[] statusStrings = filter.getStatusStrings();
      HashSet set = new HashSet();
      for (int i=0; i<statusStrings.length; i++)
      {
        set.add(statusStrings[i]);
      }

      // Init check list
      for (int i=0; i<statusCheckList.getItemCount(); i++)
      {
        // A check list item is checked when its text appears among the filter's stored texts.
        if (set.contains(statusCheckList.getItem(i))) lSel.select(i);
      }

      // Right side buttons
      BButton selectAllButton = new BButton(new CheckAllCommand(owner, statusCheckList));
      // Both buttons must exist before the EnableCommand below is built, because its constructor
      // sets their enabled state at once.
      BButton clearAllButton = new BButton(new ClearCommand(owner, statusCheckList));
      
      // Status Box
      innerPane.add(null, new BCheckBox(
        new EnableCommand(owner, new BWidget[] { statusCheckList, selectAllButton, clearAllButton }, 
          filter.getIsStatusEnabled(), 
          "InstallerTableFilterPrompt.enableStatus")));
      innerPane.add(null, statusCheckList);
      
      BGridPane buttons = new BGridPane(1);
      buttons.setColumnAlign(BHalign.fill);
      buttons.setHalign(BHalign.left);
      buttons.add(null, selectAllButton);
      buttons.add(null, clearAllButton);
      innerPane.add(null, buttons);
      
      // Installable name box
      installableNameTextField = new BTextField(filter.getPartNamePattern());

      // Include / exclude buttons
      ToggleCommandGroup group = new ToggleCommandGroup();
      BGridPane radioPane = new BGridPane(1);
      ToggleCommand command;
      // The two radio commands share one ToggleCommandGroup; include starts selected unless the
      // filter is in exclude mode.
      radioPane.add(null, includeButton = new BRadioButton(command = new IncludeCommand(owner)));
      group.add(command);
      command.setSelected(!filter.getPartNameExclude());
      BRadioButton excludeButton;
      radioPane.add(null, excludeButton = new BRadioButton(command = new ExcludeCommand(owner)));
      group.add(command);
      command.setSelected(filter.getPartNameExclude());

      innerPane.add(null, new BCheckBox(
        new EnableCommand(owner, new BWidget[] { installableNameTextField, includeButton, excludeButton }, 
          filter.getIsNameEnabled(), 
          "InstallerTableFilterPrompt.enableName")));
      // The name enable box just added disables this text field and both radios together when the
      // name part is off.
      innerPane.add(null, installableNameTextField);
      innerPane.add(null, radioPane);
      
      pane.add(null, innerPane);
    }
    
    protected BStationSoftwareFilter getFilter()
    {
      // Always builds a new filter from the widget states rather than editing the filter the
      // prompt was given.
      BStationSoftwareFilter filter = new BStationSoftwareFilter();

      // Status
      filter.setIsStatusEnabled(statusCheckList.isEnabled());
      // The status part counts as enabled when the check list is enabled, which the enable box
      // sets. Each checked text expands to all its codes, so checking the up-to-date text includes
      // 2, 4 and 18.
      for (int i=0; i<statusCheckList.getItemCount(); i++)
      {
        if (statusCheckList.getSelection().isSelected(i)) 
        {
          filter.includeStatus(BStationSoftwareFilter.stringToStatus(statusCheckList.getItem(i).toString()));
        }
      }

      // Installable name
      filter.setIsNameEnabled(installableNameTextField.isEnabled());
      // The pattern is stored as typed; lower-casing and parsing happen later in getNameFilters.
      filter.setPartNamePattern(installableNameTextField.getText());
      // Exclude mode is the inverse of the include radio's selection.
      filter.setPartNameExclude(!includeButton.isSelected());
      
      return filter;
    }
  }
  
  /**
   * Toggles the enabled state of the given widgets.
   */
  private static class EnableCommand
    extends ToggleCommand
  {
    public EnableCommand(BWidget owner, BWidget[] targets, boolean defaultValue, String orkey)
    {
      super(owner, BStationSoftwareFilter.TYPE.getModule(), orkey);
      widgets = targets;
      setSelected(defaultValue);
      // Runs immediately so the targets' enabled state matches defaultValue before the dialog is
      // shown.
      invoke();
    }
    
    public CommandArtifact doInvoke()
    {
      // Enables or disables every target to match the box's current selection.
      for (int i=0; i<widgets.length; i++) widgets[i].setEnabled(isSelected());
      return null;
    }
    
    private BWidget[] widgets;
  }
  
  private static class IncludeCommand
    extends ToggleCommand
  {
    public IncludeCommand(BWidget owner)
    {
      super(owner, BStationSoftwareFilter.TYPE.getModule(), "StationSoftwareFilter.IncludeCommand");
    }

    public CommandArtifact doInvoke()
    {
      // Does nothing itself; getFilter reads the include radio's selection when building the
      // filter.
      return null;
    }
  }

  private static class ExcludeCommand
    extends ToggleCommand
  {
    public ExcludeCommand(BWidget owner)
    {
      super(owner, BStationSoftwareFilter.TYPE.getModule(), "StationSoftwareFilter.ExcludeCommand");
    }

    public CommandArtifact doInvoke()
    {
      // Does nothing itself; exclude mode is derived from the include radio not being selected.
      return null;
    }
  }

  private static class ClearCommand
    extends Command
  {
    private BCheckList statusCheckList;
    
    public ClearCommand(BWidget owner, BCheckList checkList)
    {
      super(owner, BStationSoftwareFilter.TYPE.getModule(), "StationSoftwareFilter.ClearCommand");
      statusCheckList = checkList;
    }

    public CommandArtifact doInvoke()
    {
      // Unchecks every item, which getFilter turns into an empty status set.
      statusCheckList.getSelection().deselectAll();
      return null;
    }
  }

  private static class CheckAllCommand 
    extends Command
  {
    private BCheckList statusCheckList;
    
    public CheckAllCommand(BWidget owner, BCheckList checkList)
    {
      super(owner, BStationSoftwareFilter.TYPE.getModule(), "StationSoftwareFilter.CheckAllCommand");
      statusCheckList = checkList;
    }

    public CommandArtifact doInvoke()
    {
      for (int i=0; i<statusCheckList.getItemCount(); i++)
      {
        statusCheckList.getSelection().select(i);
      }
      return null;
    }
  }

  private static class StatusListModel
    extends ListModel
  {
    private String[] strings;
    
    public StatusListModel()
    {
      // Items come from getAvailableStrings, one per distinct status text.
      strings  = BStationSoftwareFilter.getAvailableStrings();
    }

    public int getItemCount()
    {
      return strings.length;
    }

    public Object getItem(int index)
    {
      return strings[index];
    }
  }
  
  /**
   * Choose filter of StationSoftwareStatusTable.
   */
  public static BStationSoftwareFilter getFilter(
    BWidget owner, 
    BStationSoftwareFilter value)
  {
    Prompt prompt = new Prompt(owner, value); 
    BOptionDialog dialog = new BOptionDialog(owner, 
      TYPE.getModule().getLexicon().getText("StationSoftwareFilter.dlgTitle"), 
      prompt.getPane(), 
      3, 
      null, 
      null);
    prompt.setDialog(dialog);
    dialog.getOkButton().setText(TYPE.getModule().getLexicon().getText("StationSoftwareFilter.applyButton"));
    dialog.setBoundsCenteredOnOwner();
    dialog.open();
    
    // Only a result of 1 yields a filter, built fresh from the widgets; any other result returns
    // null, and the filter passed in is never modified.
    if (dialog.getResult() == 1) return prompt.getFilter();
    else return null;
  }
  
  /**
   * Text-to-codes map shared by all instances and built lazily by getStatusTextMap.
   */
  private static Map statusTextMap = null;
  /**
   * Cache for getNameFilters; null means the pattern must be parsed again.
   */
  private PatternFilter[] nameFilters = null;

////////////////////////////////////////////////////////////////
// Component
////////////////////////////////////////////////////////////////

  //region Property "isStatusEnabled"

  /**
   * Slot for the {@code isStatusEnabled} property.
   * @see #getIsStatusEnabled
   * @see #setIsStatusEnabled
   */
  public static final Property isStatusEnabled = newProperty(0, false, null);  
  
  /**
   * Get the {@code isStatusEnabled} property.
   * @see #isStatusEnabled
   */
  public boolean getIsStatusEnabled() { return getBoolean(isStatusEnabled); }
  
  /**
   * Set the {@code isStatusEnabled} property.
   * @see #isStatusEnabled
   */
  public void setIsStatusEnabled(boolean v) { setBoolean(isStatusEnabled, v, null); }  

  //endregion Property "isStatusEnabled"

  //region Property "statusString"

  /**
   * Slot for the {@code statusString} property.
   * @see #getStatusString
   * @see #setStatusString
   */
  public static final Property statusString = newProperty(0, "", null);  
  
  /**
   * Get the {@code statusString} property.
   * @see #statusString
   */
  public String getStatusString() { return getString(statusString); }
  
  /**
   * Set the {@code statusString} property.
   * @see #statusString
   */
  public void setStatusString(String v) { setString(statusString, v, null); }  

  //endregion Property "statusString"

  //region Property "isNameEnabled"

  /**
   * Slot for the {@code isNameEnabled} property.
   * @see #getIsNameEnabled
   * @see #setIsNameEnabled
   */
  public static final Property isNameEnabled = newProperty(0, false, null);  
  
  /**
   * Get the {@code isNameEnabled} property.
   * @see #isNameEnabled
   */
  public boolean getIsNameEnabled() { return getBoolean(isNameEnabled); }
  
  /**
   * Set the {@code isNameEnabled} property.
   * @see #isNameEnabled
   */
  public void setIsNameEnabled(boolean v) { setBoolean(isNameEnabled, v, null); }  

  //endregion Property "isNameEnabled"

  //region Property "partNamePattern"

  /**
   * Slot for the {@code partNamePattern} property.
   * @see #getPartNamePattern
   * @see #setPartNamePattern
   */
  public static final Property partNamePattern = newProperty(0, "", null);  
  
  /**
   * Get the {@code partNamePattern} property.
   * @see #partNamePattern
   */
  public String getPartNamePattern() { return getString(partNamePattern); }
  
  /**
   * Set the {@code partNamePattern} property.
   * @see #partNamePattern
   */
  public void setPartNamePattern(String v) { setString(partNamePattern, v, null); }  

  //endregion Property "partNamePattern"

  //region Property "partNameExclude"

  /**
   * Slot for the {@code partNameExclude} property.
   * @see #getPartNameExclude
   * @see #setPartNameExclude
   */
  public static final Property partNameExclude = newProperty(0, false, null);  
  
  /**
   * Get the {@code partNameExclude} property.
   * @see #partNameExclude
   */
  public boolean getPartNameExclude() { return getBoolean(partNameExclude); }
  
  /**
   * Set the {@code partNameExclude} property.
   * @see #partNameExclude
   */
  public void setPartNameExclude(boolean v) { setBoolean(partNameExclude, v, null); }  

  //endregion Property "partNameExclude"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  
  /** Instance of {@link Type}. */
  public static final Type TYPE = Sys.loadType(BStationSoftwareFilter.class);

  //endregion Type

  private int[] statusValues;
}
