/*
 * A modal dialog for editing a tabular conversion: a description plus rows of source and result
 * text fields laid out in a three-column grid, each row with its own delete button. Each row's
 * widgets are named "x", "y" and "d" plus a row index, and map lists the indices currently shown,
 * in display order; OK, resort, delete-all and export all walk map to find the fields. Add,
 * delete, resort, delete-all, import and export commands edit the grid, and every edit or command
 * press is linked to setModified, which enables OK. OK parses the rows, needs at least two and
 * builds the conversion that show() returns; cancel leaves it null.
 */
package com.tridium.kitIo.ui;

import com.tridium.kitIo.KitIoException;
import com.tridium.kitIo.conv.BTabularConversion;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.ord.BFileOrdChooser;

import java.io.InputStream;

import javax.baja.file.BIFile;
import javax.baja.file.types.text.BXmlFile;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.text.Position;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XText;
import javax.baja.xml.XWriter;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.StringSubstitution;
import org.apache.oro.text.regex.Util;

/**
 * @see    com.tridium.kitIo.conv.BTabularConversion
 */
public class BTabularConvDialog
    extends BDialog
{
////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>okButtonPressed</code> action.
   *
   */
  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);

  /**
   * Invoke the <code>okButtonPressed</code> action.
   *
   */
  public void okButtonPressed(BWidgetEvent event) { invoke(okButtonPressed, event, null); }

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>cancelButtonPressed</code> action.
   *
   */
  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);

  /**
   * Invoke the <code>cancelButtonPressed</code> action.
   *
   */
  public void cancelButtonPressed(BWidgetEvent event) { invoke(cancelButtonPressed, event, null); }

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>setModified</code> action.
   *
   */
  public static final Action setModified = newAction(0, new BWidgetEvent(), null);

  /**
   * Invoke the <code>setModified</code> action.
   *
   */
  public void setModified(BWidgetEvent event) { invoke(setModified, event, null); }

  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BTabularConvDialog.class);

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Defs
////////////////////////////////////////////////////////////////

  static Lexicon kitIoLex = Lexicon.make("kitIo");
  static BImage editIcon = BImage.make("module://icons/x32/edit.png");

////////////////////////////////////////////////////////////////
// Convenience
////////////////////////////////////////////////////////////////

  public static final BTabularConversion show(BWidget owner, BTabularConversion tabConv)
  {
    // The constructor fills the description and table from tabConv, so tabConv must not be null.
    BTabularConvDialog dlg = new BTabularConvDialog(owner, tabConv);
    dlg.setBoundsCenteredOnOwner();
    dlg.setResizable(false);
    dlg.open();
    // The result is the conversion field, which stays null unless an OK press got past validation.
    return dlg.getConversion();
  }

////////////////////////////////////////////////////////////////
// Declarations
////////////////////////////////////////////////////////////////

  private BGridPane  tablePane;          // table layout
  /**
   * Created disabled; doSetModified is the only place that enables it.
   */
  private BButton    okButton;           // disable while pane hasn't been modified
  private BTextField desc;               // conversion description
  /**
   * Suffix for the next row AddCmd creates; it only grows between rebuilds, so a new row never
   * reuses the name of a row still in the grid.
   */
  private int        nextIndex;          // next available index to use

  /**
   * Holds Integer suffixes of the "x"/"y"/"d" widget names; the order here is the order OK, resort
   * and export read the rows.
   */
  private Array map;  // row indices currently shown in the table

  /**
   * Null until doOkButtonPressed succeeds, so a cancelled dialog yields null.
   */
  private BTabularConversion conversion;  // modified conversion

////////////////////////////////////////////////////////////////
// BTabularConvDialog
////////////////////////////////////////////////////////////////

  private final void buildTablePane(Array pts)
  {
    // Rebuilding starts from an empty grid, map and index, so a resort or import never mixes old
    // and new rows.
    tablePane.removeAll();
    map.clear();
    nextIndex = 0;

    int n = pts.size();
    // An empty list leaves the grid without even a header row; AddCmd adds the header back when
    // the first row appears.
    if (n <= 0) return;

    // The header row uses the names "xh", "yh" and "dh" so deletes can remove it by name; the null
    // widget fills the delete-button column.
    tablePane.add("xh", new BLabel(kitIoLex.get("tabularConvDialog.srcColumnLabel")));
    tablePane.add("yh", new BLabel(kitIoLex.get("tabularConvDialog.resultColumnLabel")));
    tablePane.add("dh", new BNullWidget());

    for (int i=0; i<n; i++)
    {
      BTextField xf, yf;

      /*
       * Points are either BTabularConversion.XYPoint objects (from a conversion)
       * or TextXYPoint objects (from resorting the displayed table).
       */

      if (pts.get(i) instanceof BTabularConversion.XYPoint)
      {
        // Numbers become their default string form, so a point of 1.0 shows as "1.0".
        BTabularConversion.XYPoint pt = (BTabularConversion.XYPoint)pts.get(i);
        xf = new BTextField(""+pt.x(), 10);
        yf = new BTextField(""+pt.y(), 10);
      }
      else
      {
        // Text points keep exactly what the user typed, including text that would not parse, so
        // resorting never loses an entry.
        TextXYPoint pt = (TextXYPoint)pts.get(i);
        xf = new BTextField(pt.x(), 10);
        yf = new BTextField(pt.y(), 10);
      }

      /* delete button */

      DeleteCmd cmd = new DeleteCmd(i);
      // Each delete command captures its row index i, which matches the "x"+i/"y"+i/"d"+i names
      // added below.
      BButton delButton = new BButton(cmd);
      this.linkTo(null, delButton, BButton.actionPerformed, setModified);
      delButton.setButtonStyle(BButtonStyle.toolBar);

      xf.setExpandHeight(true);
      yf.setExpandHeight(true);

      tablePane.add("x"+i, xf);
      tablePane.add("y"+i, yf);
      tablePane.add("d"+i, delButton);

      /* event links */

      this.linkTo(null, xf, BTextField.textModified, setModified);
      this.linkTo(null, yf, BTextField.textModified, setModified);
      this.linkTo(null, delButton, BButton.actionPerformed, setModified);

      /* map index */

      map.add(new Integer(i));
    }
    // Rows are numbered 0..n-1 here, so the next added row starts at n; e.g. 4 points give rows
    // 0-3 and Add creates row 4.
    nextIndex = n;
  }

  public BTabularConversion getConversion()
  {
    return conversion;
  }

  /**
   * Builds the conversion from the rows in map order; on any validation error it shows a message
   * and returns, leaving the dialog open and conversion unchanged.
   */
  public void doOkButtonPressed(BWidgetEvent event)
  {
    /* create new xy point array */

    Array pts = new Array(xyPointArrayClass = (xyPointArrayClass != null ? xyPointArrayClass : (xyPointArrayClass = classForName("[Lcom.tridium.kitIo.conv.BTabularConversion$XYPoint;", false))));

    /* verify at least two points */

    int n = map.size();
    // A table with fewer than two rows cannot form a conversion, so OK is refused.
    if (n < 2)
    {
      error(this, kitIoLex.get("tabularConvDialog.twoPointsError"));
      return;
    }

    /* parse entries, and ensure formatting valid */

    for(int i=0; i<n; i++)
    {
      // map holds the name suffix, not the row position; after deleting row 1 of rows 0-2,
      // position 1 maps to "x2".
      String xl = "x" + map.get(i); // xLabel for table
      String yl = "y" + map.get(i); // yLabel for table

      BTextField xField = (BTextField)tablePane.get(xl);
      BTextField yField = (BTextField)tablePane.get(yl);

      double xd, yd;  // source and result
      try
      {
        // Stops at the first row with bad text; earlier parsed points are discarded with pts.
        xd = Double.parseDouble(xField.getText());
        yd = Double.parseDouble(yField.getText());
      }
      catch(NumberFormatException ne)
      {
        error(this, kitIoLex.get("tabularConvDialog.invalidFormatError"));
        return;
      }

      pts.add(new BTabularConversion.XYPoint(xd, yd));
    }

    /* sort points, and make conversion */

    pts.sort();
    // The points go to make() after sorting, so the order the user left the rows in does not
    // matter here.
    conversion = BTabularConversion.make(desc.getText(), pts);

    this.close();
  }

  public void doCancelButtonPressed(BWidgetEvent event)
  {
    this.close();
  }

  /**
   * Target of every text-modified and button link, so any edit or command press enables OK;
   * nothing disables it again.
   */
  public void doSetModified(BWidgetEvent event)
  {
    okButton.setEnabled(true);
  }

////////////////////////////////////////////////////////////////
// BTabularConvDialog
////////////////////////////////////////////////////////////////

  static Class classForName(String className, boolean keepArray)
  {
    // Given an array class name, returns the array class itself or, with keepArray false, its
    // element class; a missing class is rethrown as NoClassDefFoundError.
    try {
      Class cls = Class.forName(className);
      return keepArray ? cls : cls.getComponentType();
    } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }
  /**
   * Lazily cached XYPoint element class used to type the point arrays built by OK and import.
   */
  static Class xyPointArrayClass;
  /**
   * Lazily cached TextXYPoint element class used by ResortCmd.
   */
  static Class textXYPointArrayClass;

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    // Must run before buildTablePane, which clears and fills map.
    map = new Array();

    conversion = null;
  }

  private BTabularConvDialog(BWidget owner, BTabularConversion tabConv)
  {
    // The kitIo lexicon supplies the title and every label, so these keys must exist in it.
    super(owner, kitIoLex.get("tabularConvDialog.title"), true);

    // init member data
    initFields();

    // description id
    BLabel descriptionLabel = new BLabel(kitIoLex.get("tabularConvDialog.descriptionLabel"));
    desc = new BTextField("");
    // Text is set after construction and the selection and caret are then reset, so the field
    // opens showing the start of the description with nothing selected.
    desc.setText(tabConv.getDescription());
    desc.getSelection().deselect();
    desc.moveCaretPosition(new Position(0, 0));
    // Editing the description alone is enough to enable OK.
    this.linkTo(null, desc, BTextField.textModified, setModified);
    BGridPane descPane = new BGridPane(2);
    descPane.add(null, descriptionLabel);
    descPane.add(null, desc);
    descPane.setHalign(BHalign.left);
    descPane.setStretchColumn(1);
    descPane.setColumnAlign(BHalign.fill);

    // table pane (one row per entry)
    tablePane = new BGridPane(3);
    // Three columns per row: source field, result field and delete button, matching the three
    // names each row adds.
    tablePane.setColumnAlign(BHalign.center);
    tablePane.setRowAlign(BValign.fill);
    tablePane.setValign(BValign.top);
    // Fills the grid from the incoming conversion; this also sets map and nextIndex.
    buildTablePane(tabConv.getPoints());

    // buttons
    BButton addButton = new BButton(new AddCmd());
    BButton resortButton = new BButton(new ResortCmd());
    BButton deleteAllButton = new BButton(new DeleteAllCmd());
    BButton importButton = new BButton(new ImportCmd());
    BButton exportButton = new BButton(new ExportCmd());

    // Every command press, export included, enables OK, since each is linked to setModified.
    this.linkTo(null, addButton, BButton.actionPerformed, setModified);
    this.linkTo(null, resortButton, BButton.actionPerformed, setModified);
    this.linkTo(null, deleteAllButton, BButton.actionPerformed, setModified);
    this.linkTo(null, importButton, BButton.actionPerformed, setModified);
    this.linkTo(null, exportButton, BButton.actionPerformed, setModified);

    // One column stacks the command buttons vertically at a common width.
    BGridPane buttonPane = new BGridPane(1);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setValign(BValign.top);
    buttonPane.add(null, addButton);
    buttonPane.add(null, resortButton);
    buttonPane.add(null, deleteAllButton);
    buttonPane.add(null, importButton);
    buttonPane.add(null, exportButton);

    // ok/cancel buttons
    BGridPane bottomPane = new BGridPane(2);
    bottomPane.setColumnAlign(BHalign.fill);
    bottomPane.setUniformColumnWidth(true);
    okButton = new BButton(kitIoLex.get("tabularConvDialog.okButtonLabel"));
    bottomPane.add(null, okButton);
    // OK starts disabled so an unchanged conversion cannot be confirmed until something is edited.
    this.linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
    okButton.setEnabled(false);
    BButton cancelButton = new BButton(kitIoLex.get("tabularConvDialog.cancelButtonLabel"));
    bottomPane.add(null, cancelButton);
    this.linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);

    // overall layout (containers to get nice 7-pixel border)
    BEdgePane overallPane = new BEdgePane();
    overallPane.setTop(new BBorderPane(descPane, 7, 7, 0, 7));

    // The table scrolls only vertically; long tables grow downward inside a fixed area.
    BScrollPane scrollPane = new BScrollPane(new BBorderPane(tablePane, 7, 7, 7, 7));
    scrollPane.setVpolicy(BScrollBarPolicy.always);
    scrollPane.setHpolicy(BScrollBarPolicy.never);
    scrollPane.setViewportBackground(Theme.widget().getControlBackground());
    BConstrainedPane conPane = new BConstrainedPane(new BBorderPane(scrollPane,
        BBorder.inset, BInsets.DEFAULT));
    // The visible table area is fixed at 205 by 250 pixels, and the dialog is made non-resizable
    // in show().
    conPane.setFixedSize(205, 250);
    overallPane.setCenter(new BBorderPane(conPane, 7, 7, 7, 7));

    overallPane.setRight(new BBorderPane(buttonPane, 7, 7, 0, 0));
    overallPane.setBottom(new BBorderPane(bottomPane, 0, 0, 7, 0));
    this.setContent(overallPane);
    this.setDefaultButton(okButton);
  }

////////////////////////////////////////////////////////////////
// TextXYPoint
////////////////////////////////////////////////////////////////

 /** Text based XYPoint used for sorting entries
  */
  class TextXYPoint implements Comparable
  {
    /**
     * Orders points ascending by the numeric value of x: for this.x "2" and o.x "5", newVal 5 is
     * greater than cmpVal 2, so -1 puts this first.
     */
    public int compareTo(Object o)
    {
      if (!(o instanceof TextXYPoint))
        throw new ClassCastException("can't compare TextXYPoint");
      double newVal, cmpVal;

      TextXYPoint xyPt = (TextXYPoint)o;

      // Both texts are parsed on every comparison; y plays no part in the order.
      try {
        newVal = Double.parseDouble(xyPt.x);
        cmpVal = Double.parseDouble(x);
        if (newVal > cmpVal)
        {
          return -1;
        }
        else if (newVal < cmpVal)
          return 1;
        else
          return 0;
      } catch (NumberFormatException ne) { }

      // If either x text fails to parse, the result is 1 whichever side is bad.
      return 1;
    }

    public String toString()
    {
      return "{x=" + x + ",y=" + y + '}';
    }

    public String x() { return x; }
    public String y() { return y; }

    /**
     * Raw text from the fields, never parsed or trimmed here.
     */
    String x, y;

    public TextXYPoint(String x, String y)
    {
      this.x = x;
      this.y = y;
    }
  }

////////////////////////////////////////////////////////////////
// DeleteCmd
////////////////////////////////////////////////////////////////

  class DeleteCmd
    extends Command
  {
    /**
     * Removes this row's three widgets by name and drops its index from map; other rows keep their
     * names.
     */
    public CommandArtifact doInvoke()
    {
      tablePane.remove("x" + index);
      tablePane.remove("y" + index);
      tablePane.remove("d" + index);

      // Removal goes by Integer value, so it matches the index added by buildTablePane or AddCmd.
      map.remove(new Integer(index));

      // When the last row goes, the header row is removed too, matching the empty grid
      // buildTablePane leaves for an empty list.
      if (map.size() == 0)
      {
        tablePane.remove("xh");
        tablePane.remove("yh");
        tablePane.remove("dh");
      }

      return null;
    }

    /**
     * Name suffix of the row this command deletes, fixed when the row was created.
     */
    private int index;

    public DeleteCmd(int index)
    {
      super(BTabularConvDialog.this, Lexicon.make("kitIo"), "tabularConversion.deleteButton");
      this.index = index;
    }
  }

////////////////////////////////////////////////////////////////
// AddCmd
////////////////////////////////////////////////////////////////

  class AddCmd
    extends Command
  {
    /**
     * Appends an empty row named with nextIndex, so deleted suffixes are never reused before a
     * rebuild.
     */
    public CommandArtifact doInvoke()
    {
      BTextField xf = new BTextField("", 10);
      BTextField yf = new BTextField("", 10);

      DeleteCmd cmd = new DeleteCmd(nextIndex);

      BButton delButton = new BButton(cmd);
      delButton.setButtonStyle(BButtonStyle.toolBar);
      linkTo(null, delButton, BButton.actionPerformed, setModified);

      // The header row exists only while at least one row is shown, so it is re-added for the
      // first row.
      if (map.size() == 0)
      {
        tablePane.add("xh", new BLabel(kitIoLex.get("tabularConvDialog.srcColumnLabel")));
        tablePane.add("yh", new BLabel(kitIoLex.get("tabularConvDialog.resultColumnLabel")));
        tablePane.add("dh", new BNullWidget());
      }

      xf.setExpandHeight(true);
      yf.setExpandHeight(true);

      // An empty new row fails OK and export until both fields hold numbers.
      tablePane.add("x"+nextIndex, xf);
      tablePane.add("y"+nextIndex, yf);
      tablePane.add("d"+nextIndex, delButton);

      linkTo(null, xf, BTextField.textModified, setModified);
      linkTo(null, yf, BTextField.textModified, setModified);
      linkTo(null, delButton, BButton.actionPerformed, setModified);

      /* map index */

      map.add(new Integer(nextIndex));

      // Advanced only after the row is in place; e.g. rows 0 and 2 after a delete still give row 3
      // next.
      nextIndex++;

      return null;
    }

    public AddCmd() { super(BTabularConvDialog.this, Lexicon.make("kitIo"), "tabularConversion.addButton"); }
  }

////////////////////////////////////////////////////////////////
// ResortCmd
////////////////////////////////////////////////////////////////

  class ResortCmd
    extends Command
  {
    /**
     * Copies the shown text into TextXYPoints, sorts them by x and rebuilds the grid, which
     * renumbers rows from 0 and resets nextIndex.
     */
    public CommandArtifact doInvoke()
    {
      /* get the displayed table into the same form as "buildTablePane" */

      Array tmp = new Array(textXYPointArrayClass = (textXYPointArrayClass != null ? textXYPointArrayClass : (textXYPointArrayClass = classForName("[Lcom.tridium.kitIo.ui.BTabularConvDialog$TextXYPoint;", false))));

      // Rows are read in map order, skipping suffixes already deleted.
      for (int i=0; i<map.size(); i++)
      {
        String xl = "x" + map.get(i); // xLabel for table
        String yl = "y" + map.get(i); // yLabel for table

        BTextField xField = (BTextField)tablePane.get(xl);
        BTextField yField = (BTextField)tablePane.get(yl);

        // Text is kept unparsed, so bad entries survive a resort instead of stopping it.
        tmp.add(new TextXYPoint(xField.getText(), yField.getText()));
      }

      // sort points
      tmp = tmp.sort();

      // display
      buildTablePane(tmp);

      return null;
    }

    public ResortCmd()
    {
      super(BTabularConvDialog.this, Lexicon.make("kitIo"), "tabularConversion.resortButton");
    }
  }

////////////////////////////////////////////////////////////////
// DeleteAllCmd
////////////////////////////////////////////////////////////////

  class DeleteAllCmd
    extends Command
  {
    /**
     * Removes every row and the header, resets the suffix counter and clears the description.
     */
    public CommandArtifact doInvoke()
    {
      // With no rows the header is already gone, so there is nothing to remove.
      if (map.size() == 0) return null;

      // map is read here and cleared only after the loop, so its size stays fixed while removing.
      for (int i=0; i<map.size(); i++)
      {
        String xl = "x" + map.get(i); // xLabel for table
        String yl = "y" + map.get(i); // yLabel for table
        String dl = "d" + map.get(i); // deleteLabel for table

        tablePane.remove(xl);
        tablePane.remove(yl);
        tablePane.remove(dl);
      }

      map.clear();

      tablePane.remove("xh");
      tablePane.remove("yh");
      tablePane.remove("dh");

      // Safe to restart at 0 because no row widgets remain to clash with new names.
      nextIndex = 0;

      // Clearing the text also fires the description's modified link.
      desc.setText("");
      desc.getSelection().deselect();
      desc.moveCaretPosition(new Position(0, 0));

      return null;
    }

    public DeleteAllCmd()
    {
      super(BTabularConvDialog.this, Lexicon.make("kitIo"), "tabularConversion.deleteAllButton");
    }
  }

////////////////////////////////////////////////////////////////
// ImportCmd
////////////////////////////////////////////////////////////////

  class ImportCmd
    extends Command
  {
    /**
     * Asks for an XML file starting from the file ord "file:^", confirms replacing the table, then
     * loads it; load errors are shown in a dialog and leave the table as it was.
     */
    public CommandArtifact doInvoke()
    {
      /* open file chooser */

      BFileOrdChooser chooser = new  BFileOrdChooser();
      ExtFileFilter filter = new ExtFileFilter("Xml Files (*.xml)", "xml");
      chooser.addFilter(filter);
      BOrd ord = chooser.openChooser(BTabularConvDialog.this, BTabularConvDialog.this,
                                     BOrd.make("file:^"), null);

      if (ord == null) return null;  // user cancelled

      /* confirm */

      int user = BDialog.confirm(BTabularConvDialog.this, TITLE_CONFIRM, kitIoLex.get("tabularConvDialog.confirmMessage"));
      if (user == 8) return null;  // user declined

      /* load file */

      try
      {
        // loadFile changes the dialog only after the whole file has been read, so a failure shows
        // an error with nothing replaced.
        loadFile(ord);
      }
      catch (KitIoException e)
      {
        BDialog.error(BTabularConvDialog.this, TITLE_ERROR, kitIoLex.get("tabularConvDialog.importError"), e);
      }
      return null;
    }

    /**
     * Expects a root element with a "description" child and a "table" child holding "point"
     * elements whose "src" and "result" attributes are numbers.
     */
    private final void loadFile(BOrd ord) throws KitIoException
    {
      XElem elem;
      BXmlFile file;
      // Typed with the XYPoint element class, same as the array built by OK.
      Array xyPts = new Array(xyPointArrayClass = (xyPointArrayClass != null ? xyPointArrayClass : (xyPointArrayClass = classForName("[Lcom.tridium.kitIo.conv.BTabularConversion$XYPoint;", false))));
      String desc;
      BTabularConversion tab;
      InputStream in = null;

      try
      {
        /* open chooser file */

        file = (BXmlFile)ord.get();
        // A chosen file that is not an XML file fails the cast; that exception is wrapped by the
        // generic catch below.
        if (file == null) throw new KitIoException("File not defined.");
        in = file.getInputStream();
        elem = XParser.make(in).parse();

        /* get description */

        XElem ndx = elem.elem("description");
        // A missing description element leaves ndx null, and the resulting exception is wrapped as
        // a KitIoException by the catch below.
        desc = ndx.string();

        /* iterate over points */

        elem = elem.elem("table");
        // The new KitIoException is rethrown unchanged by the first catch rather than rewrapped.
        if (elem == null) throw new KitIoException("Improperly formatted file: No 'table' elemnent.");
        XElem[] points = elem.elems("point");
        // The same two-point minimum OK enforces, checked before any point is read.
        if (points.length < 2)
          throw new KitIoException("Must have at least two points.");

        for (int i=0; i<points.length; i++)
        {
          // An exception while reading either attribute is wrapped as a KitIoException with its
          // message.
          double x = points[i].getd("src");
          double y = points[i].getd("result");

          xyPts.add(new BTabularConversion.XYPoint(x, y));
        }

        // Sorted before make(), as on OK, so file order does not matter.
        xyPts.sort();

        /* make tabular conversion */

        tab = BTabularConversion.make(desc, xyPts);
      }
      catch(KitIoException ke) { throw ke; }
      catch(Exception e) { throw new KitIoException(e.getMessage()); }
      finally
      {
        // The stream is closed on success and failure alike; an error while closing is ignored.
        try {
          if (in != null)
            in.close();
        } catch (Exception e) { }
      }

      /* display conversion */

      desc = tab.getDescription();

      // The local String desc hides the text-field field here, so the helper method of the same
      // name is called to update the field.
      desc(desc);

      // Rebuilding the grid resets map and nextIndex to the imported points.
      buildTablePane(tab.getPoints());
    }

    /**
     * Inside this method desc names the outer text field, since no local hides it.
     */
    private final void desc(String text)
    {
      desc.setText(text);
      desc.getSelection().deselect();
      desc.moveCaretPosition(new Position(0, 0));
    }

    public ImportCmd()
    {
      super(BTabularConvDialog.this, Lexicon.make("kitIo"), "tabularConversion.importButton");
    }
  }

////////////////////////////////////////////////////////////////
// ExportCmd
////////////////////////////////////////////////////////////////

  class ExportCmd
    extends Command
  {
    /**
     * Offers an XML save chooser whose default file name comes from the description, then writes
     * the rows there.
     */
    public CommandArtifact doInvoke()
    {
      BFacets f;

      /* set default file name (derived from the description, if there is one) */

      f = BFacets.make("save", BBoolean.TRUE);

      // The Perl5 compiler, matcher and substitute helpers come from the Jakarta ORO
      // regular-expression library.
      PatternMatcher mat = new Perl5Matcher();
      Pattern pat = null;
      PatternCompiler com =  new Perl5Compiler();

      // Overwritten at once by the description text; it is kept only if reading that text throws.
      String dfnStr = "conversion_table.xml";
      try {
        dfnStr = desc.getText();
        // First each run of whitespace becomes one underscore; e.g. "Temp Sensor (A)" becomes
        // "Temp_Sensor_(A)".
        pat = com.compile("\\s+");
        StringSubstitution subb = new StringSubstitution("_");
        dfnStr = Util.substitute (mat, pat, subb, dfnStr, Util.SUBSTITUTE_ALL);
        // Then every run of characters other than letters, digits and underscore is dropped,
        // giving "Temp_Sensor_A", and lower-casing gives "temp_sensor_a".
        pat = com.compile("[^a-zA-Z0-9_]+");
        subb = new StringSubstitution("");
        dfnStr = Util.substitute (mat, pat, subb, dfnStr, Util.SUBSTITUTE_ALL);
        dfnStr = dfnStr.toLowerCase();
        // A description with no usable characters falls back to "conversion_table" before ".xml"
        // is appended.
        if (dfnStr.trim().length() == 0)
          dfnStr = "conversion_table";
        dfnStr += ".xml";
      } catch (Exception e) { }

      // The chooser receives both the save flag and the derived name as facets.
      f = BFacets.make(f, "defaultFileName", BString.make(dfnStr));

      /* open file chooser */

      BFileOrdChooser chooser = new  BFileOrdChooser();
      ExtFileFilter filter = new ExtFileFilter("Xml Files (*.xml)", "xml");
      chooser.addFilter(filter);
      BOrd ord = chooser.openChooser(BTabularConvDialog.this, BTabularConvDialog.this,
                                     BOrd.make("file:^"), f);

      if (ord == null) return null;  // user cancelled

      /* save file */

      try
      {
        // saveFile reports its own validation and write errors, so it can return normally after a
        // failure.
        saveFile(ord);
      }
      catch (KitIoException e)
      {
        BDialog.error(BTabularConvDialog.this, TITLE_ERROR, kitIoLex.get("tabularConvDialog.exportError"), e);
      }
      return null;
    }

    private final void saveFile(BOrd ord) throws KitIoException
    {
      BIFile file;
      String xl, yl;

      /* verify at least two points */

      if (map.size() < 2)
      {
        // Same two-row minimum as OK; nothing is written when it fails.
        error(BTabularConvDialog.this, kitIoLex.get("tabularConvDialog.twoPointsError"));
        return;
      }

      /* convert to xml form */

      XElem conversion = new XElem("conversion");

      // The document mirrors what loadFile reads: description, then a table of point elements.
      XElem descElem = new XElem("description");
      descElem.addContent(new XText(desc.getText()));
      conversion.addContent(descElem);

      XElem table = new XElem("table");
      conversion.addContent(table);

      /* iterate over table, parse entries, and ensure formatting valid */

      for(int i=0; i<map.size(); i++)
      {
        xl = "x" + map.get(i); // xLabel for table
        yl = "y" + map.get(i); // yLabel for table

        BTextField xField = (BTextField)tablePane.get(xl);
        BTextField yField = (BTextField)tablePane.get(yl);

        // ensure value is ok
        try
        {
          // Parsing only validates; the raw text is written, so "1.50" stays "1.50" in the file.
          Double.parseDouble(xField.getText());
          Double.parseDouble(yField.getText());
        }
        catch(NumberFormatException ne)
        {
          error(BTabularConvDialog.this, kitIoLex.get("tabularConvDialog.invalidFormatError"));
          return;
        }

        // Points are written in map order, not sorted; import sorts them when reading back.
        XElem point = new XElem("point");
        point.setAttr("src", xField.getText());
        point.setAttr("result", yField.getText());
        table.addContent(point);
      }

      /* write file */

      try
      {
        XWriter out;
        // The chosen ord must resolve to a BIFile; a failed cast or write is shown as a writing
        // error.
        file = (BIFile)ord.get();
        out = new XWriter(file.getOutputStream());
        // Writes the XML prolog ahead of the conversion element.
        out.prolog();
        conversion.write(out);
        out.close();
      } catch(Exception e)
      {
        BDialog.error(BTabularConvDialog.this, kitIoLex.get("tabularConvDialog.writingError"), e);
      }
    }

    public ExportCmd()
    {
      super(BTabularConvDialog.this, Lexicon.make("kitIo"), "tabularConversion.exportButton");
    }
  }
}
