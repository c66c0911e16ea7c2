/*
 * Lets the user reorder the non-frozen properties of a property container that pass a filter,
 * without touching the container itself. The constructor snapshots the properties into oldOrder
 * and a working copy newOrder. It also builds a one-column table and a column of command buttons.
 * The Up, Down, sort and Reset commands all change newOrder in place, and the table model reads
 * that array directly. A caller gets the chosen order afterwards through newOrder() and applies
 * it.
 */
package com.tridium.workbench.util;

import java.util.ArrayList;
import java.util.Comparator;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BWsAnnotation;

/**
 * BReorderPad provides support for arbitrary reordering
 * of BIPropertyContainer's exposed properties.
 */
public class BReorderPad extends BEdgePane
{
////////////////////////////////////////////////////////////////
//// public methods
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BReorderPad.class);

  public Type getType() { return TYPE; }

  /**
   * No-argument constructor not intended for general use,
   * and fails with an exception.
   */
  public BReorderPad()
  {
    // Always throws, so an instance can only be built around a target container.
    throw new IllegalStateException();
  }

  /**
   * Constructor with target.
   */
  public BReorderPad(BIPropertyContainer target)
  {
    // The default filter accepts every property, so every non-frozen property is listed.
    this(target, new PropertyFilter());
  }

  /**
   * Constructor with target and filter.
   */
  public BReorderPad(BIPropertyContainer target, PropertyFilter filter)
  {
    this.target = target;
    this.filter = filter;

    // create copy of original order in case of reset
    this.oldOrder = getDynamicRows();
    // newOrder is a separate array holding the same Row objects, so moving rows in it leaves the
    // oldOrder snapshot intact for reset(true).
    this.newOrder = new Row[oldOrder.length];
    System.arraycopy(oldOrder, 0, newOrder, 0, newOrder.length);

    // create table
    model = new Model(this);
    // The model keeps a reference to this pad and reads newOrder on every call, so a repaint is
    // enough to show a reorder.
    table = new BTable(model);
    table.setHeaderVisible(false);
    table.setMultipleSelection(true);
    table.setHgridVisible(false);

    // pane for buttons
    BGridPane pane = new BGridPane(1);
    pane.setValign(BValign.top);
    pane.setColumnAlign(BHalign.fill);

    // buttons
    pane.add("up",       up       = newButton(new UpCommand(this, this)));
    pane.add("down",     down     = newButton(new DownCommand(this, this)));
    pane.add("byName",   byName   = newButton(new ByNameCommand(this, this)));
    pane.add("byType",   byType   = newButton(new ByTypeCommand(this, this)));
    pane.add("byPos",    byPos    = newButton(new ByPosCommand(this, this)));
    pane.add("reset",    reset    = newButton(new ResetCommand(this, this)));

    // disable buttons when there is nothing to reorder, else pre-select first row
    if (oldOrder.length == 0)
    {
      up.setEnabled(false);
      down.setEnabled(false);
      byName.setEnabled(false);
      byType.setEnabled(false);
      byPos.setEnabled(false);
      reset.setEnabled(false);
    }
    else
    {
      // Row 0 is preselected so Up and Down have something to act on straight away.
      table.getSelection().select(0);
    }

    // layout
    BEdgePane epane = new BEdgePane();
    epane.setCenter(new BBorderPane(table, BBorder.inset, BInsets.make(0,0,0,0)));
    epane.setRight(new BBorderPane(pane,  0, 0, 0, 10));
    this.setCenter(new BBorderPane(epane));
  }

  /**
   * Get rows at runtime.
   */
  Row[] getDynamicRows()
  {
    ArrayList acc = new ArrayList();
    // Slots are loaded first so the cursor sees every property of the target.
    target.loadSlots();
    for (SlotCursor c = target.getProperties(); c.next(); )
    {
      Property p = c.property();
      // Frozen properties are skipped as well as any the filter rejects, so only non-frozen
      // included properties get a Row.
      if (p.isFrozen() || !filter.include(target, p)) continue;
      acc.add(new Row(target, p, c.get()));
    }
    return (Row[])acc.toArray(new Row[acc.size()]);
  }

  /**
   * Make a new button.
   */
  static BButton newButton(Command cmd)
  {
    BButton button = new BButton(cmd, true, true);
    button.setHalign(BHalign.left);
    return button;
  }

  /**
   * Override to return fixed preferred size.
   */
  public void computePreferredSize()
  {
    // The fixed size ignores content, so long lists scroll inside the table rather than growing
    // the pad.
    setPreferredSize(300, 280);
  }

  /**
   * Move selections up.
   */
  void up()
  {
    // Takes a copy of the selected indices before deselecting all, so rows can be reselected at
    // their new positions.
    int[] rows = table.getSelection().getRows();
    if (rows.length == 0) return;

    table.getSelection().deselectAll();
    for (int i=0; i<rows.length; ++i)
    {
      int i2 = i;
      // A selected row i that sits at index i belongs to a block packed against the top. It stays
      // put, so runs already at the top don't shuffle. For example, with {0,2} selected, row 0
      // stays and row 2 swaps with 1. This test relies on the indices coming back in ascending
      // order.
      if (rows[i]==i2) { table.getSelection().select(rows[i]); table.ensureRowIsVisible(rows[i]); }
      else {
        // Swapping with the row above and selecting the new index keeps the selection attached to
        // the moved row.
        swap(rows[i], rows[i]-1);
        table.getSelection().select(rows[i]-1);
        table.ensureRowIsVisible(rows[i]-1);
      }
    }
    table.repaint();
  }

  /**
   * Move selections down.
   */
  void down()
  {
    int[] rows = table.getSelection().getRows();
    if (rows.length == 0) return;

    table.getSelection().deselectAll();
    // n is the last index. Walking the selection from its end, the i-th row from the bottom is
    // packed if it equals n-i.
    int n = newOrder.length-1;
    for (int i=0; i<rows.length; ++i)
    {
      int i2 = rows.length-1-i;
      // With 5 rows (n=4) and {2,4} selected, row 4 stays because it equals 4-0, and row 2 (not
      // 4-1=3) swaps down to 3 and is selected there.
      if (rows[i2]==n-i) { table.getSelection().select(rows[i2]); table.ensureRowIsVisible(rows[i2]); }
      else { swap(rows[i2], rows[i2]+1); table.getSelection().select(rows[i2]+1); table.ensureRowIsVisible(rows[i2]+1); }
    }
    table.repaint();
  }

  /**
   * Reorder by name.
   */
  void byName()
  {
    String[] keys = new String[newOrder.length];
    for (int i=0; i<keys.length; ++i) keys[i] = newOrder[i].name;

    // The flag is flipped before sorting and starts false, so the first click sorts ascending and
    // each later click reverses the order.
    byNameAscending = !byNameAscending;
    // Sorts newOrder in step with the parallel array of display names.
    SortUtil.sort(keys, newOrder, byNameAscending);

    // reset(false) keeps the new sort and only moves the selection back to row 0.
    reset(false);
  }

  /**
   * Reorder by type.
   */
  void byType()
  {
    String[] keys = new String[newOrder.length];
    for (int i=0; i<keys.length; ++i) keys[i] = newOrder[i].type;

    byTypeAscending = !byTypeAscending;
    SortUtil.sort(keys, newOrder, byTypeAscending);

    reset(false);
  }

  /**
   * Reorder by workbench nav position annotation.
   */
  void byPos()
  {
    BWsAnnotation[] annotations = new BWsAnnotation[newOrder.length];
    for(int i=0; i<annotations.length; ++i)
    {
      BValue object = null;
      BWsAnnotation a = null;
      object = target.get(newOrder[i].property);
      if(object instanceof BComplex)
      {
        // Only complex values can carry a wsAnnotation slot. Any other value leaves a null
        // annotation, and the comparator places those together.
        a = (BWsAnnotation)(((BComplex)object).get("wsAnnotation"));
      }
      annotations[i] = a;
    }

    byPosAscending = !byPosAscending;
    // Unlike byName and byType, direction is not passed to the sort. The comparator reads
    // byPosAscending itself.
    SortUtil.sort(annotations, newOrder, ByPosComparator);

    reset(false);
  }

  /**
   * Comparator used by byPos() for comparing two annotations.
   */
  Comparator ByPosComparator = new Comparator()
  {
    public int compare(Object a, Object b)
    {
      // When descending, the arguments are swapped so the same ascending logic yields the reverse
      // order.
      BWsAnnotation aA = (BWsAnnotation)(byPosAscending ? a : b);
      BWsAnnotation bA = (BWsAnnotation)(byPosAscending ? b : a);
      if (aA==null && bA==null) return 0;
      // Ascending puts rows without an annotation first. Descending, through the argument swap,
      // puts them last.
      if (aA==null) return -1;
      if (bA==null) return 1;

      // Orders by p first, and only on a tie by q.
      if (aA.p < bA.p)  return -1;
      if (aA.p > bA.p)  return 1;
      if (aA.q < bA.q)  return -1;
      if (aA.q > bA.q)  return 1;
      return 0;
    }
  };

  /**
   * Change back to original order.
   */
  void reset(boolean resetOrder)
  {
    // Only the Reset command passes true to restore the snapshot. The sort methods pass false to
    // keep their result.
    if (resetOrder)
      System.arraycopy(oldOrder, 0, newOrder, 0, oldOrder.length);
    table.getSelection().deselectAll();
    table.getSelection().select(0);
    table.ensureRowIsVisible(0);
    table.repaint();
  }

  /**
   * Swap.
   * Return the new index to select.
   */
  int swap(int i, int j)
  {
    // Exchanges two entries of the working order and returns j, the index the moved row now
    // occupies.
    Row x = newOrder[i];
    newOrder[i] = newOrder[j];
    newOrder[j] = x;
    return j;
  }

  /**
   * Get the new order as properties.
   */
  public Property[] newOrder()
  {
    // Builds a fresh array from the current working order, so later edits in the pad do not change
    // an array already returned.
    Property[] p = new Property[newOrder.length];
    for (int i=0; i<p.length; ++i) p[i] = newOrder[i].property;
    return p;
  }

  /**
   * Get the old order as properties.
   */
  public Property[] oldOrder()
  {
    // The order captured when the pad was constructed, unaffected by any reordering.
    Property[] p = new Property[oldOrder.length];
    for (int i=0; i<p.length; ++i) p[i] = oldOrder[i].property;
    return p;
  }

////////////////////////////////////////////////////////////////
//// Static Nested Classes
////////////////////////////////////////////////////////////////

  public static class PropertyFilter
  {
    /**
     * The base filter accepts everything. Subclasses override include to hide properties from the
     * pad.
     */
    public boolean include(BIPropertyContainer target, Property p)
    {
      return true;
    }
  }

  static class Row
  {
    /**
     * Caches the display name, type name and icon once, so sorting and painting do not go back to
     * the target.
     */
    Row(BIPropertyContainer target, Property property, BObject obj)
    {
      this.property = property;
      this.name     = target.getDisplayName(property, null);
      this.type     = obj.getType().getTypeName();
      this.icon     = BImage.make(obj.getIcon());
      // Falls back to the shared default icon whenever BImage.make yields null.
      if (this.icon == null) this.icon = defaultIcon;
    }

    Property  property;
    String    name;
    BImage    icon;
    String    type;
  }

  static class Model extends TableModel
  {
    Model(BReorderPad pad) { this.pad = pad; }
    private final BReorderPad pad;

    /**
     * Every method indexes pad.newOrder live, so the row count and contents always match the
     * current working order.
     */
    public int getRowCount()                   { return pad.newOrder.length; }
    public int getColumnCount()                { return 1; }
    public String getColumnName(int col)       { return ""; }
    public Object getValueAt(int r, int c)     { return pad.newOrder[r].name; }
    public Object getSubject(int r)            { return pad.newOrder[r]; }
    public BImage getRowIcon(int r)            { return pad.newOrder[r].icon; }
  }

////////////////////////////////////////////////////////////////
//// Commands
////////////////////////////////////////////////////////////////

  public static class UpCommand extends Command
  {
    UpCommand(BReorderPad pad, BWidget owner) { super(owner, UiLexicon.bajaui().module, "reorder.up"); this.pad = pad; }
    private final BReorderPad pad;
    public CommandArtifact doInvoke() { pad.up(); return null; }
  }

  public static class DownCommand extends Command
  {
    DownCommand(BReorderPad pad, BWidget owner) { super(owner, UiLexicon.bajaui().module, "reorder.down"); this.pad = pad; }
    private final BReorderPad pad;
    public CommandArtifact doInvoke() { pad.down(); return null; }
  }

  public static class ByNameCommand extends Command
  {
    ByNameCommand(BReorderPad pad, BWidget owner) { super(owner, UiLexicon.bajaui().module, "reorder.byName"); this.pad = pad; }
    private final BReorderPad pad;
    public CommandArtifact doInvoke() { pad.byName(); return null; }
  }

  public static class ByTypeCommand extends Command
  {
    ByTypeCommand(BReorderPad pad, BWidget owner) { super(owner, UiLexicon.bajaui().module, "reorder.byType"); this.pad = pad; }
    private final BReorderPad pad;
    public CommandArtifact doInvoke() { pad.byType(); return null; }
  }

  public static class ByPosCommand extends Command
  {
    ByPosCommand(BReorderPad pad, BWidget owner) { super(owner, UiLexicon.bajaui().module, "reorder.byPos"); this.pad = pad; }
    private final BReorderPad pad;
    public CommandArtifact doInvoke() { pad.byPos(); return null; }
  }

  public static class ResetCommand extends Command
  {
    ResetCommand(BReorderPad pad, BWidget owner) { super(owner, UiLexicon.bajaui().module, "reorder.reset"); this.pad = pad; }
    private final BReorderPad pad;
    /**
     * Reset passes true so newOrder is copied back from oldOrder before the selection returns to
     * row 0.
     */
    public CommandArtifact doInvoke() { pad.reset(true); return null; }
  }

////////////////////////////////////////////////////////////////
//// Attributes
////////////////////////////////////////////////////////////////

  BIPropertyContainer target;
  PropertyFilter filter;
  Row[] oldOrder;
  Row[] newOrder;
  BTable table;
  Model model;

  BButton up;
  BButton down;
  BButton byName;
  BButton byType;
  BButton byPos;
  BButton reset;

  /**
   * Each flag starts false and is flipped on every click of its sort button, so the direction
   * alternates per button.
   */
  boolean  byNameAscending;
  boolean  byTypeAscending;
  boolean  byPosAscending;

  static final BImage defaultIcon = BImage.make("module://icons/x16/object.png");
}
