package com.tridium.alarm.ui;

import com.tridium.bql.filter.BFilterEntry;
import com.tridium.bql.filter.BFilterSet;
import com.tridium.ui.UiEnv;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.options.BUserOptions;
import javax.baja.ui.util.UiLexicon;

public class BAlarmConsoleOptions
  extends BUserOptions
{

  ////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**Get the &lt;i&gt;NotesRequiredOnAck&lt;/i&gt; property.
   Show dialog pop up to add a note when acknowledging an alarm **/
  public boolean getNotesRequiredOnAck() { return getBoolean(notesRequiredOnAck); }
  /**Set the &lt;i&gt;NotesRequiredOnAck&lt;/i&gt; property.*/
  public void setNotesRequiredOnAck(boolean v) { setBoolean(notesRequiredOnAck, v, null); }

  /** Slot for the &lt;i&gt;notesRequiredOnAck&lt;/i&gt; property.*/
  public static final Property notesRequiredOnAck = newProperty(0, false, null);

////////////////////////////////////////////////////////////////
// Property: soundsEnabled
////////////////////////////////////////////////////////////////
  /**Get the &lt;i&gt;SoundsEnabled&lt;/i&gt; property.
   Play sounds **/
  public boolean getSoundsEnabled() { return getBoolean(soundsEnabled); }
  /**Set the &lt;i&gt;SoundsEnabled&lt;/i&gt; property.*/
  public void setSoundsEnabled(boolean v) { setBoolean(soundsEnabled, v, null); }

  /** Slot for the &lt;i&gt;soundsEnabled&lt;/i&gt; property.*/
  public static final Property soundsEnabled = newProperty(0, true, null);

////////////////////////////////////////////////////////////////
// Property: defaultSoundFile
////////////////////////////////////////////////////////////////
  /**Get the &lt;i&gt;DefaultSoundFile&lt;/i&gt; property.
   Sound file to be played when only one alarm has been activated. **/
  public BOrd getDefaultSoundFile() { return (BOrd)get(defaultSoundFile); }
  /**Set the &lt;i&gt;DefaultSoundFile&lt;/i&gt; property.*/
  public void setDefaultSoundFile(BOrd v) { set(defaultSoundFile, v, null); }

  /** Slot for the &lt;i&gt;defaultSoundFile&lt;/i&gt; property.*/
  public static final Property defaultSoundFile = newProperty(0, BOrd.make("module://alarm/com/tridium/alarm/ui/sounds/smallBeep.wav"), BFacets.make("targetType",BString.make("file:AudioFile") ));
  /**Get the &lt;i&gt;ContinuousAlarm&lt;/i&gt; property.
   Play the file continuously to wake up the guy and have him ack all the alarms. **/
  public boolean getContinuousAlarm() { return getBoolean(continuousAlarm); }
  /**Set the &lt;i&gt;ContinuousAlarm&lt;/i&gt; property.*/
  public void setContinuousAlarm(boolean v) { setBoolean(continuousAlarm, v, null); }

  /** Slot for the &lt;i&gt;continuousAlarm&lt;/i&gt; property.*/
  public static final Property continuousAlarm = newProperty(0, false, null);

////////////////////////////////////////////////////////////////
// Property: continuousAlarmDelay
////////////////////////////////////////////////////////////////
  /**Get the &lt;i&gt;ContinuousAlarmDelay&lt;/i&gt; property.
   If configured, how long to wait into the alarm in order play the alarm file **/
  public BRelTime getContinuousAlarmDelay() { return (BRelTime)get(continuousAlarmDelay); }
  /**Set the &lt;i&gt;ContinuousAlarmDelay&lt;/i&gt; property.*/
  public void setContinuousAlarmDelay(BRelTime v) { set(continuousAlarmDelay, v, null); }

  /** Slot for the &lt;i&gt;continuousAlarmDelay&lt;/i&gt; property.*/
  public static final Property continuousAlarmDelay = newProperty(0, BRelTime.make(10000L), null);

////////////////////////////////////////////////////////////////
// Property: alarmFilters
////////////////////////////////////////////////////////////////
  /**Get the &lt;i&gt;AlarmFilters&lt;/i&gt; property.
   alarm filters **/
  public BFilterSet getAlarmFilters() { return (BFilterSet)get(alarmFilters); }
  /**Set the &lt;i&gt;AlarmFilters&lt;/i&gt; property.*/
  public void setAlarmFilters(BFilterSet v) { set(alarmFilters, v, null); }

  /** Slot for the &lt;i&gt;alarmFilters&lt;/i&gt; property.*/
  public static final Property alarmFilters = newProperty(4, new BFilterSet(), null);

////////////////////////////////////////////////////////////////
// Property: lowPriorityColor
////////////////////////////////////////////////////////////////
  /**Get the &lt;i&gt;LowPriorityColor&lt;/i&gt; property.
   color to apply to record based on alarm priority **/
  public BColor getLowPriorityColor() { return (BColor)get(lowPriorityColor); }
  /**Set the &lt;i&gt;LowPriorityColor&lt;/i&gt; property.*/
  public void setLowPriorityColor(BColor v) { set(lowPriorityColor, v, null); }

  /** Slot for the &lt;i&gt;lowPriorityColor&lt;/i&gt; property.*/
  public static final Property lowPriorityColor = newProperty(0, ((BBrush.Solid)Theme.table().getWindowBackground().getPaint()).getColor(), null);
  /**Get the &lt;i&gt;MidPriorityColor&lt;/i&gt; property.
   color to apply to record based on alarm priority **/
  public BColor getMidPriorityColor() { return (BColor)get(midPriorityColor); }
  /**Set the &lt;i&gt;MidPriorityColor&lt;/i&gt; property.*/
  public void setMidPriorityColor(BColor v) { set(midPriorityColor, v, null); }

  /** Slot for the &lt;i&gt;midPriorityColor&lt;/i&gt; property.*/
  public static final Property midPriorityColor = newProperty(0, ((BBrush.Solid)Theme.table().getWindowBackground().getPaint()).getColor(), null);

////////////////////////////////////////////////////////////////
// Property: highPriorityColor
////////////////////////////////////////////////////////////////
  /**Get the &lt;i&gt;HighPriorityColor&lt;/i&gt; property.
   color to apply to record based on alarm priority **/
  public BColor getHighPriorityColor() { return (BColor)get(highPriorityColor); }
  /**Set the &lt;i&gt;HighPriorityColor&lt;/i&gt; property.*/
  public void setHighPriorityColor(BColor v) { set(highPriorityColor, v, null); }

  /** Slot for the &lt;i&gt;highPriorityColor&lt;/i&gt; property.*/
  public static final Property highPriorityColor = newProperty(0, ((BBrush.Solid)Theme.table().getWindowBackground().getPaint()).getColor(), null);

////////////////////////////////////////////////////////////////
// Property: timeZoneDisplay
////////////////////////////////////////////////////////////////
  /**Get the &lt;i&gt;TimeZoneDisplay&lt;/i&gt; property.
   time zone display mode **/
  public BTimeZoneDisplay getTimeZoneDisplay() { return (BTimeZoneDisplay)get(timeZoneDisplay); }
  /**Set the &lt;i&gt;TimeZoneDisplay&lt;/i&gt; property.*/
  public void setTimeZoneDisplay(BTimeZoneDisplay v) { set(timeZoneDisplay, v, null); }

  /** Slot for the &lt;i&gt;timeZoneDisplay&lt;/i&gt; property.*/
  public static final Property timeZoneDisplay = newProperty(0, BTimeZoneDisplay.console, null);

////////////////////////////////////////////////////////////////
// Property: displayColumns
////////////////////////////////////////////////////////////////
  /**Get the &lt;i&gt;DisplayColumns&lt;/i&gt; property.
   list of columnIDs to display **/
  public String getDisplayColumns() { return getString(displayColumns); }
  /**Set the &lt;i&gt;DisplayColumns&lt;/i&gt; property.*/
  public void setDisplayColumns(String v) { setString(displayColumns, v, null); }

  /** Slot for the &lt;i&gt;displayColumns&lt;/i&gt; property.*/
  public static final Property displayColumns = newProperty(4, "0,2,3,5,6,7,14", null);

////////////////////////////////////////////////////////////////
// Property: sortColumn
////////////////////////////////////////////////////////////////
  /**Get the &lt;i&gt;SortColumn&lt;/i&gt; property.
   column value for the column being sorted **/
  public int getSortColumn() { return getInt(sortColumn); }
  /**Set the &lt;i&gt;SortColumn&lt;/i&gt; property.*/
  public void setSortColumn(int v) { setInt(sortColumn, v, null); }

  /** Slot for the &lt;i&gt;sortColumn&lt;/i&gt; property.*/
  public static final Property sortColumn = newProperty(4, 7, null);

////////////////////////////////////////////////////////////////
// Property: sortAscending
////////////////////////////////////////////////////////////////
  /**Get the &lt;i&gt;SortAscending&lt;/i&gt; property.
   boolean indicating if ascending sort or not **/
  public boolean getSortAscending() { return getBoolean(sortAscending); }
  /**Set the &lt;i&gt;SortAscending&lt;/i&gt; property.*/
  public void setSortAscending(boolean v) { setBoolean(sortAscending, v, null); }

  /** Slot for the &lt;i&gt;sortAscending&lt;/i&gt; property.*/
  public static final Property sortAscending = newProperty(4, true, null);

////////////////////////////////////////////////////////////////
// Property: alarmDataCols
////////////////////////////////////////////////////////////////
  /**Get the &lt;i&gt;AlarmDataCols&lt;/i&gt; property.
   list of fields that we may want to grab considering that we dont know exactly what to search for **/
  public BVector getAlarmDataCols() { return (BVector)get(alarmDataCols); }
  /**Set the &lt;i&gt;AlarmDataCols&lt;/i&gt; property.*/
  public void setAlarmDataCols(BVector v) { set(alarmDataCols, v, null); }

  /** Slot for the &lt;i&gt;alarmDataCols&lt;/i&gt; property.*/
  public static final Property alarmDataCols = newProperty(4, new BAlarmDataCols(new String[]{"msgText"}), null);

////////////////////////////////////////////////////////////////
// Property: alarmClassMapping
////////////////////////////////////////////////////////////////
  /**Get the &lt;i&gt;AlarmClassMapping&lt;/i&gt; property.
   Alarm Class list that can be selected from. **/
  public BAlarmClassMapping getAlarmClassMapping() { return (BAlarmClassMapping)get(alarmClassMapping); }
  /**Set the &lt;i&gt;AlarmClassMapping&lt;/i&gt; property.*/
  public void setAlarmClassMapping(BAlarmClassMapping v) { set(alarmClassMapping, v, null); }

  /** Slot for the &lt;i&gt;alarmClassMapping&lt;/i&gt; property.*/
  public static final Property alarmClassMapping = newProperty(0, new BAlarmClassMapping(), BFacets.make("fieldEditor",BString.make("alarm:AlarmClassMappingFE") ));
  /**Get the &lt;i&gt;AlarmAckResponses&lt;/i&gt; property.
   Alarm Ack Response list that can be selected from. **/
  public BVector getAlarmAckResponses() { return (BVector)get(alarmAckResponses); }
  /**Set the &lt;i&gt;AlarmAckResponses&lt;/i&gt; property.*/
  public void setAlarmAckResponses(BVector v) { set(alarmAckResponses, v, null); }

  /** Slot for the &lt;i&gt;alarmAckResponses&lt;/i&gt; property.*/
  public static final Property alarmAckResponses = newProperty(0, new BVector(), BFacets.make("fieldEditor",BString.make("alarm:StringListFE") ));

  /**Get the &lt;i&gt;ViewInstructions&lt;/i&gt; property.
   The boolean indicating whether or not the view instructions panel is visible. **/
  public boolean getViewInstructions() { return getBoolean(viewInstructions); }
  
  /**Set the &lt;i&gt;ViewInstructions&lt;/i&gt; property.*/
  public void setViewInstructions(boolean v) { setBoolean(viewInstructions, v, null); }

  /** Slot for the &lt;i&gt;viewInstructions&lt;/i&gt; property.*/
  public static final Property viewInstructions = newProperty(0, false, null);

  /**Get the &lt;i&gt;InstructionsDividerPosition&lt;/i&gt; property.
   The percent indicating height of the bottom divider panel within a vertical split pane. **/
  public double getInstructionsDividerPosition() { return getDouble(instructionsDividerPosition); }
  
  /**Set the &lt;i&gt;InstructionsDividerPosition&lt;/i&gt; property.*/
  public void setInstructionsDividerPosition(double v) { setDouble(instructionsDividerPosition, v, null); }

  /** Slot for the &lt;i&gt;instructionsDividerPosition&lt;/i&gt; property.*/
  public static final Property instructionsDividerPosition = newProperty(4, 80.0, null);
  
  
//////////////////////////////////////////////////////////////////
 //Type
 ////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  /**
   * The type is resolved once at class load and shared by every instance; getType() returns it.
   */
  public static final Type TYPE = Sys.loadType(BAlarmConsoleOptions.class);

  /**
   * Instance cached by getDefault(), so all callers in this VM share one options object.
   */
  private static BAlarmConsoleOptions options;

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  public BAlarmConsoleOptions() {
    // Properties take their declared defaults first, so the slot flags read below are already in
    // place.
    super();
    // hide the sound file on micro edition
    if (UiEnv.get().isMicroEdition()) {
      // The existing flags are kept and bit 4 is ORed in, so flags set at declaration are not
      // lost.
      int flags = getFlags(defaultSoundFile);
      setFlags(defaultSoundFile, flags | 4);
    }
  }


  /**
   * Lazily creates the shared options on first call and returns the same object afterwards.
   * Without a running application a fresh default instance is used; otherwise the stored user
   * options for TYPE are loaded.
   */
  public static BAlarmConsoleOptions getDefault() {
    if (options == null) {
      // With no application there is nothing to load from, so defaults are built directly.
      if (BWidget.getApplication() == null)
      {
        options = new BAlarmConsoleOptions();
      }
      else 
      {
        // load(TYPE) returns a BUserOptions, and the cast holds because it is asked for this
        // class's own type.
        options = (BAlarmConsoleOptions)load(TYPE);
      }
      
      // Translate the filter entry labels.
      UiLexicon lex = new UiLexicon(BAlarmConsole.class);
      // Only the first creation translates labels, so a lexicon change takes effect only for a new
      // cached instance. Each entry's slot name is the lexicon key for its label.
      SlotCursor c = options.getAlarmFilters().getProperties();
      while (c.next(BFilterEntry.class)) {
        // The cursor was advanced with a BFilterEntry filter, so this cast matches every property
        // it returns.
        BFilterEntry f = (BFilterEntry)c.get();
        f.setLabel(lex.getText(f.getName()));
      }
    }

    // Always the same cached instance after the first call.
    return options;
  }

  /**
   * Saving is skipped when no application exists, which matches getDefault() building unsaved
   * defaults in that case.
   */
  public void save() {
    if (BWidget.getApplication() != null)
      super.save();
  }
}
