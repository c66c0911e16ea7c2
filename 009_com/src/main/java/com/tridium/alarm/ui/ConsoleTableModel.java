/*
 * Acts as an abstract table model for the alarm console; subclasses supply the records and counts.
 * Its columns come from a shared ConsoleColumns, which the model joins on construction and leaves
 * in close. getValueAt turns each column value into display form, rendering timestamps in the
 * timezone chosen by options. getRowIcon picks an icon from the source and ack states and adds a
 * note badge when notes exist. export copies the visible table into a BDataTable.
 */
package com.tridium.alarm.ui;

import com.tridium.data.BDataTable;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.collection.BITable;
import javax.baja.data.BIDataValue;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableModel;
import javax.baja.util.BFormat;

/**
 * ConsoleTableModel defines the basic model for a table view of an alarm console.
 *
 *
 */
public abstract class ConsoleTableModel
  extends TableModel
{

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  public ConsoleTableModel(ConsoleColumns columns)
  {                     
    this.columns = columns;
    // Registering here lets the model receive columnsModified without any further call. Until
    // close runs, the ConsoleColumns keeps a reference to this model.
    columns.addModel(this);
  }

  public void init(BIAlarmServiceView alarmServiceView, Context context)
  {
    // This forwards to the shared columns, so the last model initialized sets the view and context
    // for all models sharing them.
    columns.init(alarmServiceView, context);
  }

  ////////////////////////////////////////////////////////////////
  // Query
  ////////////////////////////////////////////////////////////////

  public abstract BAlarmRecord getRecord(int row);
  /**
   * By default the ord-scoped overloads ignore the ord and defer to the plain abstract methods.
   */
  public BAlarmRecord getRecord(BOrdList ord, int row)
  {
    return getRecord(row);
  }
  public abstract int getAlarmCount();
  public int getAlarmCount(BOrdList ord)
  {
    return getAlarmCount();
  }            
  public abstract int getSourceCount();
  public ConsoleColumns getColumns()
  {
    return columns;
  }

  ////////////////////////////////////////////////////////////////
  // View
  ////////////////////////////////////////////////////////////////

  public int getColumnCount()
  {
    return columns.getColumnCount();
  }

  public String getColumnName(int col)
  {
    return columns.getColumn(col).getName();
  }

  public void addDataColumn(String name, String key)
  {
    columns.addDataColumn(name, key);
  }

  public void removeDataColumn(String name)
  {
    columns.removeDataColumn(name);
  }

  public void columnsModified()
  {
    updateTable();
  }

  public Object getSubject(int row)
  {
    return getRecord(row);
  }

  public Object getValueAt(int r, int c)
  {
    ConsoleColumns.Column col = columns.getColumn(c);
    BAlarmRecord rec = getRecord(r);        
    
    // The value is fetched without a context, so PropertyColumn formats the source name and alarm
    // class with a null context.
    Object rawValue = col.getValue(rec);
    
    // Timestamps are shown in the source or the local timezone
    if (rawValue instanceof BAbsTime)
    {
      // In source mode, the facets come from the record's alarmData plus showSeconds, so a
      // timezone facet carried in alarmData applies. Otherwise the local timezone is forced.
      if(options.getTimeZoneDisplay() == BTimeZoneDisplay.source)
        return ((BAbsTime)rawValue).toString(
                BFacets.make(rec.getAlarmData(), ConsoleTableModel.TIME_FACETS));
      else
        return ((BAbsTime)rawValue).toString(
                BFacets.make(ConsoleTableModel.TIME_FACETS,
                             "TimeZone", BTimeZone.getLocal()));
    }             
    
    // Replace escaped newlines with spaces
    else if (rawValue instanceof BString || rawValue instanceof String)
    {
      // This replaces the two-character sequence backslash-n, not a real newline character, with a
      // space.
      return TextUtil.replace(rawValue.toString(), "\\n", " ");
    }
    else if (rawValue instanceof BFacets)
    {
      // A BFacets value is treated as a BFormat pattern against the record, and real newline
      // characters are flattened to spaces.
      String formatStr = BFormat.make(rawValue.toString()).format(rec);
      return formatStr.replace('\n',' ');
    }
    else if (rawValue instanceof String)
    {
      return TextUtil.replace(rawValue.toString(), "\\n", " ");
    }
    // Otherwise return the raw value
    else return rawValue;
  }
  
  public BImage getRowIcon(int r)
  {
    BAlarmRecord rec = getRecord(r);
    
    // Default case uses alarmImg
    BImage img = alarmImg;
    
    // Get relevant Alarm State Information
    BSourceState sourceState = rec.getSourceState();
    // The first matching branch wins, and any ack state other than acked counts as unacked. Alert
    // and unacked gives orange, alert and acked gives white, acked abnormal gives the default,
    // unacked normal gives green, unacked abnormal gives red, and acked normal gives white.
    BAckState ackState = rec.getAckState();
    // Determine which icon to use based on Alarm States
    if(sourceState == BSourceState.alert && ackState != BAckState.acked)
      { img = orangeAlarmImg; } // Unacked Alert
    else if(sourceState == BSourceState.alert && ackState == BAckState.acked)
      { img = whiteAlarmImg; } // Acked Alert
    else if(ackState == BAckState.acked && sourceState != BSourceState.normal)
      { img = alarmImg; } // Acked Abnormal
    else if(sourceState == BSourceState.normal && ackState != BAckState.acked)
      { img = greenAlarmImg; } // Unacked Normal
    else if(ackState != BAckState.acked && sourceState != BSourceState.normal)
      { img = redAlarmImg; } // Unacked Abnormal
    else if(ackState == BAckState.acked && sourceState == BSourceState.normal)
      { img = whiteAlarmImg; } // Acked Normal
    
    // If there are notes add the note icon
    if( rec.getAlarmData().get("notes") != null )
    {
      // Create an icon consisting of the state icon and the note icon badge.
      BIcon baseIcon = BIcon.make( img.getOrdList() );
      // The note badge is overlaid on an icon built from the chosen state image's ord list. As a
      // result, every state keeps its color when notes are present.
      BIcon badgeIcon = BIcon.std("badges/note.png");
      return BImage.make(BIcon.make(baseIcon, badgeIcon));
    }
    
    return img;
  }

  ////////////////////////////////////////////////////////////////
  // Cleanup
  ////////////////////////////////////////////////////////////////

  public void close() { columns.removeModel(this); }

  ////////////////////////////////////////////////////////////////
  // Data Export
  ////////////////////////////////////////////////////////////////

  public BITable export()
  {
    // Counts and names come from the table's current model, which may wrap this one. The exported
    // columns therefore follow what the view shows.
    int numColumns = getTable().getModel().getColumnCount();
    int numRows = getTable().getModel().getRowCount();

    BDataTable result = new BDataTable();

    // Export columns
    {
      for(int i=0; i<numColumns; i++)
      {
        String columnName = getTable().getModel().getColumnName(i);
        result.addColumn(SlotPath.escape(columnName), columnName, BIDataValue.TYPE, 0, BFacets.NULL);
      }
    }

    // Export rows
    result.startRows();
    for(int r=0; r<numRows; ++r)
    {
      result.startRow();
      for(int c=0; c<numColumns; ++c)
      {
        int colIdx = c;
        if (getTable().getModel() instanceof DynamicTableModel)
        {
            // Maps a view column to its root index, so that export(r, colIdx) addresses this
            // model's own columns.
            colIdx = ((DynamicTableModel) getTable().getModel()).toRootColumnIndex(c);
        }
        // Each cell's BObject is converted to a data value with no facets.
        result.set(export(r, colIdx).toDataValue(), BFacets.NULL);
      }
      result.endRow();
    }
    result.endRows();
    return result;
  }
  
  public BObject export(int row, int col)
  {
    // Data column cells are exported as strings: their display text is corrected and then
    // unescaped. All other columns use the TableModel default export.
    if (getColumns().getColumn(col) instanceof ConsoleColumns.DataColumn)
    {
      return BString.make(SlotPath.unescape(hexCorrection(getValueAt(row,col).toString())));
    }
    else
    {
      return super.export(row,col);
    }
  }
  
  /**
   * Flattens newlines into spaces and trims the string.  If the string
   * looks like a stack trace (as many "at " parts as ".java:" parts and
   * ending in "java:NNN)"), every "$" is replaced with "$24" so that it
   * survives the later unescape.
   *
   * @param s - the string to correct.
   * @return - the corrected string.
   */
  private String hexCorrection(String s)
  {
    // Both counts are numbers of split parts, not occurrences. For "x at A.java:1)", each split
    // yields 2 parts and the text ends in "java:1)", so every "$" in it is replaced.
    int exceptionColonCount = s.split("at ").length;
    int lineNumColonCount = s.split(".java:").length;
    String safeAlarmConsoleString = s.replaceAll("\n", " ").trim();
    
    if ( (exceptionColonCount == lineNumColonCount) 
        && (safeAlarmConsoleString.matches(".*java:[0-9]+\\)$")) )
    {
      // In a replaceAll replacement, "\\$24" yields the literal text "$24".
      safeAlarmConsoleString = safeAlarmConsoleString.replaceAll("\\$", "\\$24");
    }
    return safeAlarmConsoleString;
  }

  ////////////////////////////////////////////////////////////////
  // Sort
  ////////////////////////////////////////////////////////////////

  public boolean isColumnSortable(int col) { return true; }

  /**
   * This only seeds the values reported by getLastSortColumn and getLastSortAscending.
   */
  public void setInitialSort(int col, boolean sortAsc)
  {
    this.sortCol = col;
    this.sortAsc = sortAsc;
  }

  public int getLastSortColumn()
  {
    return sortCol;
  }

  public boolean getLastSortAscending()
  {
    return sortAsc;
  }

  ////////////////////////////////////////////////////////////////
  // Icons
  ////////////////////////////////////////////////////////////////

  private static BImage alarmImg = BImage.make("module://icons/x16/alarm.png");
  private static BImage redAlarmImg = BImage.make("module://alarm/com/tridium/alarm/icons/alarmRed.png");
  private static BImage greenAlarmImg = BImage.make("module://alarm/com/tridium/alarm/icons/alarmGreen.png");
  private static BImage orangeAlarmImg = BImage.make("module://alarm/com/tridium/alarm/icons/alarmOrange.png");
  private static BImage whiteAlarmImg = BImage.make("module://alarm/com/tridium/alarm/icons/alarmWhite.png");
  
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private ConsoleColumns columns;
  /**
   * Sorting defaults to column index 5, descending, until setInitialSort changes it.
   */
  private int sortCol = 5; 
  private boolean sortAsc = false; 
  /**
   * The timezone choice in this field is read again on every getValueAt, so changing options
   * affects the next repaint.
   */
  public BAlarmConsoleOptions options = BAlarmConsoleOptions.getDefault();
  /**
   * The showSeconds facet is shared by both timezone branches in getValueAt.
   */
  public static final BFacets TIME_FACETS = BFacets.make("showSeconds", true);
}
