/*
 * Exports the alarm console's table to a PDF. export takes the console's source table and opens a
 * PdfDocument. It adds a header, then for each included row calls makeRecord, which builds a
 * source label, an attribute/value table and wrapped message and note labels into one flow pane
 * that is finally rendered. The pane, doc and op fields are set in export and read by every
 * helper, so the helpers work only during an export. msgTxt and notesTxt are cleared per record,
 * and showAlarmData is set while columns are built, before makeRecord reads it.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.pdf.BPdfFlowPane;
import com.tridium.pdf.BWidgetToPdf;
import com.tridium.pdf.gx.PdfDocument;

import java.util.ArrayList;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.gx.BFont;
import javax.baja.gx.Insets;
import javax.baja.pdf.BPdfExporter;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BIWbViewExporter;

public class BAlarmConsoleToPdf
  extends BPdfExporter
  implements BIWbViewExporter
{

  /**
   * Chooses how buildColumnsAndValues reads a row: all names from getColumnNames with
   * getRowValues, or only the model's column count with getValueAt.
   */
  public boolean getShowAllColumns() { return getBoolean(showAllColumns); }
  public void setShowAllColumns(boolean v) { setBoolean(showAllColumns, v, null); }

/*
   showAllColumns boolean @ 0 = false
*/

  public boolean getShowOnlySelectedRows() { return getBoolean(showOnlySelectedRows); }
  public void setShowOnlySelectedRows(boolean v) { setBoolean(showOnlySelectedRows, v, null); }

/*
   showOnlySelectedRows boolean @ 0 = false
*/
  ///////////////////////////////////////////////////////////////
// Property "showAllColumns"
////////////////////////////////////////////////////////////////

  /**
   * This property will cause the report to display all columns
   * of the table model.
   **/
  public static final Property showAllColumns = newProperty(0, false, null);

  ////////////////////////////////////////////////////////////////
// Property "showOnlySelectedRows"
////////////////////////////////////////////////////////////////
  /**
   * This property will cause the report only to contain those
   * rows that are selected.
   **/
  public static final Property showOnlySelectedRows = newProperty(0, false, null);
///////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BAlarmConsoleToPdf.class);

  /**
   * Assigned in export; makeHeader, makeRecord and buildMultiLineLabels add labels and tables to
   * it in page order.
   */
  private BPdfFlowPane pane;
  /**
   * Created in export; split reads its page size and margins to decide where lines wrap.
   */
  private PdfDocument doc;
  private PdfOp op;
  /**
   * Message text to print below the record's table, or null when it was short enough to stay in
   * the table as a row.
   */
  private String msgTxt = null;
  private String notesTxt = null;
  /**
   * Set once a column named "Alarm Data" is seen; makes makeRecord list each alarm data facet as
   * its own row.
   */
  private boolean showAlarmData = false;
  private static Lexicon lex = Lexicon.make("alarm");
  /**
   * Message text longer than this is moved out of the table into wrapped labels. A msgText alarm
   * data value over this length is cut to 68 characters plus "...", so 100 characters become 71.
   */
  private static final int MAXSTR = 70;

  public BAlarmConsoleToPdf() { }

  /**
   * The op's subject must be a BAlarmConsole; the console's sourceTable supplies both the rows and
   * the current selection.
   */
  public void export(PdfOp op) throws Exception
  {
    this.op = op;
    BAlarmConsole console = (BAlarmConsole)op.get();
    BTable table = console.sourceTable;
    TableModel model = table.getModel();
    TableSelection selection = table.getController().getSelection();

    // Create the widget renderer
    BWidgetToPdf flowpane = new BWidgetToPdf();

    // Open the Pdf Document doc
    doc = new PdfDocument(op.getOutputStream(), op.getWidth(), op.getHeight());

    // Create the Flow Pane
    pane = new BPdfFlowPane();

    // Make the Overall Header
    makeHeader(console.recipient);

    // Cycle through the Table
    for (int i = 0; i < model.getRowCount(); i++) {
      // A row is included when the selection-only option is off, or when the row is selected.
      if ((!getShowOnlySelectedRows()) ||
         ((getShowOnlySelectedRows()) && (selection.isSelected(i)))) {
          makeRecord(model, i);
      }
    }
    
    // Setup the Pdf Pane
    pane.setupPane();

    // Render Doc
    flowpane.renderDocument(pane, doc, op);
  }

  /**
   * The header label joins the lexicon's header text and the recipient's display name. The date
   * label below it shows the time of export, formatted with the op's context.
   */
  private void makeHeader(BConsoleRecipient recipient)
  {
    BFont font_reportHeader =
      BFont.make(lex.getText("alarmConsoleToPdf.font.reportHeader"));
    BFont font_normal =
      BFont.make(lex.getText("alarmConsoleToPdf.font.normal"));

    BLabel headerLabel =
      new BLabel(lex.getText("alarmConsoleToPdf.header") + " " +
      recipient.getDisplayName(op));
    headerLabel.setHalign(BHalign.left);
    headerLabel.setFont(font_reportHeader);

    pane.add(null, headerLabel);

    BLabel dateLabel = new BLabel(BAbsTime.now().toString(op), font_normal, BHalign.left);
    pane.add(null, dateLabel);
  }

  /**
   * Emits a blank spacer, the source label, the attribute table, and then any long message or note
   * text for a single row.
   */
  private void makeRecord(TableModel model, int rowIndex)
  {
    // clear out variables
    notesTxt = null;
    msgTxt = null;

    // Get the subject and label it
    BAlarmRecord subject = (BAlarmRecord) model.getSubject(rowIndex);
    StringBuffer sbSourceLabel = new StringBuffer();
    BFacets alarmData = subject.getAlarmData();
    // A non-default sourceName facet is used as a BFormat pattern applied to the record; otherwise
    // the record's source property is printed as is.
    BString source = (BString)alarmData.get("sourceName");

    // Use the format if defined
    if (source != null && source != BString.DEFAULT)
    {
      sbSourceLabel.append(BFormat.make(source.toString(op)).format(subject));
    }
    else
    {
      sbSourceLabel.append(subject.get(BAlarmRecord.source).toString(op));
    }
    sbSourceLabel.append(" - ").append(subject.getSourceState().toString(op)).
                  append(" / ").append(subject.getAckState().toString(op));

    // Make the record label
    BLabel sourceLabel_label = new BLabel(sbSourceLabel.toString(),
      BFont.make(lex.getText("alarmConsoleToPdf.font.source")), BHalign.left);
    sourceLabel_label.setImage(model.getRowIcon(rowIndex));

    // Build the column names and values lists
    ArrayList colNamesList = new ArrayList();
    ArrayList colValsList = new ArrayList();
    // Besides filling both lists, this call sets msgTxt and may set showAlarmData, and both are
    // read further down.
    buildColumnsAndValues(colNamesList, colValsList, model, rowIndex);

    // show alarm data
    if (showAlarmData)
    {
      String[] alarmDataStr = alarmData.list();

      // add space
      colNamesList.add("");
      colValsList.add("");

      for (int j = 0; j < alarmDataStr.length; j++)
      {
        String alarmDataVal = alarmData.get(alarmDataStr[j]).toString(op);

        // The notes facet is not put in the table; it is printed later as wrapped "Note" labels.
        if (alarmDataStr[j].equals("notes"))
        {
          notesTxt = alarmDataVal;
        }
        else
        {
          colNamesList.add("Alarm Data (" + alarmDataStr[j] + ")");


          if (alarmDataStr[j].equals("msgText"))
          {
            if (alarmDataVal.length() > MAXSTR)
            {
               alarmDataVal = alarmDataVal.substring(0,68) + "...";
            }
          }

          colValsList.add(alarmDataVal);
        }
      }
    }// end if to add alarm data

    // Create the column override model
    BTable attributeTable = new BTable(new Model(this, colNamesList, colValsList));

    // add the source to the output
    pane.add(null, new BLabel(""));
    pane.add(null, sourceLabel_label);

    // add the records to the output
    pane.add(null, attributeTable);

    // Add the message text and the notes
    if (msgTxt != null)
      buildMultiLineLabels("Message", msgTxt, ' ');
    if (notesTxt != null)
    {
      pane.add(null, new BLabel(""));
      buildMultiLineLabels("Note", notesTxt, ' ');
    }
  }

  /**
   * Both branches skip "Alarm Data", which only sets showAlarmData. "Msg Text" stays in the table
   * only when it is 1 to 70 characters long. A 30-character message becomes a row and msgTxt
   * becomes null. A 120-character one is left out and msgTxt keeps it for wrapped output. An empty
   * one is left out, and buildMultiLineLabels later ignores it.
   */
  private void buildColumnsAndValues(ArrayList columns,
                                     ArrayList vals, 
                                     TableModel model, 
                                     int rowIndex)
  {
    if (getShowAllColumns())
    {
      String[] columnStr = model.getColumnNames();
      for (int j = 0; j < columnStr.length; j++)
      {
        String columnName = columnStr[j];

        if (columnName.equals("Msg Text"))
        {
          msgTxt = model.getRowValues(rowIndex)[j].toString();
          if (   msgTxt.length() <= MAXSTR
              && msgTxt.length() != 0)
            msgTxt = null;
          else
            continue;  
        }
        else if (columnName.equals("Alarm Data"))
        {
          showAlarmData = true;
          continue;
        }
        
       columns.add(columnName);
       vals.add(model.getRowValues(rowIndex)[j]);
      }
    }
    else
    {
      for (int ii = 0; ii < model.getColumnCount(); ii++)
      {
        String columnName = model.getColumnName(ii);

        // a long or empty message text is left out of the table and appended later
        if (columnName.equals("Msg Text"))
        {
          msgTxt = model.getValueAt(rowIndex, ii).toString();
          if (   msgTxt.length() <= MAXSTR
              && msgTxt.length() != 0)
            msgTxt = null;
          else
            continue;  
        }
        else if (columnName.equals("Alarm Data"))
        {
          showAlarmData = true;
          continue;
        }

        columns.add(columnName);
        vals.add(model.getValueAt(rowIndex, ii));
      }
    }
  }

  /**
   * Prefixes the text with its heading and a colon, for example "Message:  ...", then adds each
   * wrapped line as its own label. Null or empty text adds nothing.
   */
  private void buildMultiLineLabels(String insString,
                                    String inString,
                                    char splitChar)
  {

    if ((inString == null) || (inString.length() == 0))
      return;

    StringBuffer bufText = new StringBuffer();
    bufText.append(insString).append(":  ").append(inString);

    BLabel[] labels = split(bufText.toString(), splitChar);
    for (int ii = 0; ii < labels.length; ii++)
      pane.add(null, labels[ii]);
  }

  /**
   * Wraps text by measured width in the normal font; the limit is the page width minus the right
   * margin. Each full line keeps its trailing split character, and the remainder is always added
   * last, so at least one label is returned.
   */
  private BLabel[] split(String inString, char splitChar)
  {
    BFont font_normal = BFont.make(lex.getText("alarmConsoleToPdf.font.normal"));
    Insets pageMargins = doc.getMargins();
    double pageRightMargin = doc.getPageSize().width-pageMargins.right;

    ArrayList retLabels = new ArrayList();
    String workingStr = inString;

    while (font_normal.width(workingStr) > pageRightMargin)
    {
      int loc = workingStr.indexOf(splitChar, 0);
      boolean isForced = false;

      // Splits at a split character only if the text before the first one already fits; otherwise
      // the line is broken mid-word.
      if (   loc != -1
          && font_normal.width(workingStr.substring(0, loc)) <= pageRightMargin)
      {
        // advance to the last split character that still fits
        int next = loc;
        String tempStr = workingStr.substring(0, loc+1);
        // Moves loc to the furthest split character whose prefix still fits. Example: for "aa bb
        // cc" where only "aa bb " fits, loc goes from 2 to 5, stops when no further space is
        // found, and the line becomes "aa bb ".
        while (   (font_normal.width(tempStr) < pageRightMargin)
               && (next != -1))
        {
          loc = next;
          next = workingStr.indexOf(splitChar, next + 1);
          tempStr = workingStr.substring(0, next+1);
        }
      }
      else
      {
        // no usable split character: force a break
        isForced = true;
        // Grows the prefix one character at a time until it reaches the limit. Backing off by two
        // leaves room for the hyphen: if 40 characters first reach the limit, 39 are kept and "-"
        // is appended.
        loc = 1;
        while (font_normal.width(workingStr.substring(0, loc)) < pageRightMargin)
        {
          loc++;
        }
        loc = loc -2;
      }
         
      String strToAdd = workingStr.substring(0, loc+1);

      // mark the forced break with a hyphen
      if (isForced)
        strToAdd = strToAdd + "-";
      // The rest of the text is measured again on the next pass, until it fits on one line.
      workingStr = workingStr.substring(loc+1);

      retLabels.add(new BLabel(strToAdd, font_normal, BHalign.left));
    }

    retLabels.add(new BLabel(workingStr, font_normal, BHalign.left));

    return (BLabel[])retLabels.toArray(new BLabel[retLabels.size()]);
  }

  /**
  * Model class used to hold the specific attributes. 
  */
  static class Model extends TableModel
  {
    /**
     * The two lists are kept as passed in, not copied; names fill column 0 ("Attribute") and
     * values fill column 1 ("Value"). The row count comes from names, so both lists must be the
     * same length.
     */
    public Model(BAlarmConsoleToPdf parent, ArrayList in1, ArrayList in2)
    {
      exporter = parent;
      cols = new String[]{"Attribute", "Value"};
      names = new ArrayList();
      values = new ArrayList();
      names = in1;
      values = in2;
    }

    private String[] cols;
    private ArrayList names;
    private ArrayList values;
    private final BAlarmConsoleToPdf exporter;

    public int getRowCount()    { return names.size(); }
    public int getColumnCount() { return cols.length; }

    public String getColumnName(int column)
    {
      return cols[column];
    }

    public Object getValueAt(int row, int column)
    {
      return (column == 0 ? names.get(row) : values.get(row));
    }
  }
}
