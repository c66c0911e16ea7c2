/*
 * Shows the slots of a type nav node as an eight-column, sortable table in a Workbench view.
 * Loading a value passes the node's slots to updateModels, which wraps each slot in a SlotEntry
 * and picks up the type's displayNames name map, then asks the table to lay out again. The nested
 * Model, Renderer and Selection each keep a reference to the sheet and read its slots array by row
 * position, so the array's current order is the order shown on screen. Selection lookups index
 * that same array, so they stay aligned with the rows after a sort.
 */
package com.tridium.workbench.slotsheet;

import com.tridium.sys.module.BTypeNavNode;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.ord.RefNode;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableCellRenderer;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.workbench.view.BWbView;

/**
 * BTypeSlotSheet displays a table of slots for a given type.
 */
public class BTypeSlotSheet extends BWbView
{
  //region Class

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BTypeSlotSheet.class);

  //endregion Class

  //region Fields

  // bold variant of the table cell font, used for overridden display names
  static BFont overrideFont = BFont.make(Theme.table().getCellFont().getName(), Theme.table().getCellFont().getSize(), 1);

  //endregion Fields

//////////////////////////////////////////////////////////////////
// Member Data
//////////////////////////////////////////////////////////////////

  final UiLexicon lex              = UiLexicon.bajaui();
  /**
   * Localized labels are fetched once per sheet from the bajaui lexicon; the first five label a
   * slot's kind and definition, and lexSlot through lexFacets head the eight columns.
   */
  final String    lexProperty      = lex.getText("slotsheet.property");
  final String    lexAction        = lex.getText("slotsheet.action");
  final String    lexTopic         = lex.getText("slotsheet.topic");
  final String    lexFrozen        = lex.getText("slotsheet.frozen");
  final String    lexDynamic       = lex.getText("slotsheet.dynamic");
  final String    lexSlot          = lex.getText("slotsheet.slot");
  final String    lexIndex         = lex.getText("slotsheet.index");
  final String    lexName          = lex.getText("slotsheet.name");
  final String    lexDisplayName   = lex.getText("slotsheet.displayName");
  final String    lexDefinition    = lex.getText("slotsheet.definition");
  final String    lexFlags         = lex.getText("slotsheet.flags");
  final String    lexType          = lex.getText("slotsheet.type");
  final String    lexFacets        = lex.getText("slotsheet.facets");
  final String    lexNameMap       = lex.getText("slotsheet.nameMap");

  Model      model;
  BTable     table;
  /**
   * Starts empty, so the table reports zero rows until a value is loaded.
   */
  SlotEntry[] slots = new SlotEntry[0];
  /**
   * Stays null unless the loaded type has a displayNames property whose default value is a
   * BNameMap; SlotEntry checks for null before using it.
   */
  BNameMap   displayNames = null;
  String     name;

//////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////

  public BTypeSlotSheet()
  {
    // The model, renderer and selection are built from this sheet, which must already have its
    // lexicon labels and empty slots array, because they read those fields.
    model = new Model(this);
    table = new BTable(model);
    table.setCellRenderer(new Renderer(this));
    table.setSelection(new Selection(this));

    setContent(new BBorderPane(table, BBorder.inset, BInsets.DEFAULT));
  }

//////////////////////////////////////////////////////////////////
// BWbView
//////////////////////////////////////////////////////////////////

  public void doLoadValue(BObject value, Context context)
  {
    // Any value other than a BTypeNavNode fails this cast with a ClassCastException.
    BTypeNavNode typeNode = (BTypeNavNode)value;
    name = typeNode.getNavName();
    updateModels(typeNode.getSlots());
  }

  public BObject doSaveValue(BObject value, Context context) throws Exception
  {
    // The sheet edits nothing, so saving returns the loaded value unchanged.
    return value;
  }

//////////////////////////////////////////////////////////////////
// Access
//////////////////////////////////////////////////////////////////

  public Slot[] getSelectedSlots()
  {
    // Selected row numbers index the current, possibly re-sorted, slots array, so each returned
    // slot matches the row the user picked.
    int[] selection = table.getSelection().getRows();
    Slot[] slots = new Slot[selection.length];
    for(int i=0; i<slots.length; i++)
      slots[i] = this.slots[selection[i]].slot;
    return slots;
  }

  public SlotEntry[] getSelectedEntries()
  {
    int[] selection = table.getSelection().getRows();
    SlotEntry[] entrys = new SlotEntry[selection.length];
    for(int i=0; i<entrys.length; i++)
      entrys[i] = slots[selection[i]];
    return entrys;
  }

//////////////////////////////////////////////////////////////////
// Implementation
//////////////////////////////////////////////////////////////////

  void updateModels(Slot[] slots)
  {
    // The entries and the map are built in locals and stored together below, so no half-built
    // state is ever assigned to the fields.
    SlotEntry[] entrys = new SlotEntry[slots.length];
    BNameMap displayNames = null;

    for(int i=0; i<slots.length; i++)
    {
      Slot slot = slots[i];
      String name = slot.getName();
      // The index records the slot's position in the list as given; sorting keeps this value, so
      // the Index column still shows the original order.
      entrys[i] = new SlotEntry(i, slot);

      // If more than one slot matched, the last match would win, because each match replaces the
      // previous value.
      if (slot.isProperty() && name.equals("displayNames"))
      {
        BValue value = slot.asProperty().getDefaultValue();
        if (value instanceof BNameMap)
          displayNames = (BNameMap)value;
      }
    }

    this.slots = entrys;
    this.displayNames = displayNames;

    // The table is relaid out after the new slots and display names are stored, so the row counts
    // and cell values it reads come from this load.
    table.relayout();
  }

  class SlotEntry
  {
    SlotEntry(int index, Slot slot)
    {
      this.slot = slot;
      this.index = index;
      // Uses the slot's default flags and facets, not those of any component instance.
      this.flags = slot.getDefaultFlags();
      this.facetsString = slot.getFacets().toString();
      this.definition = (slot.isFrozen() ? lexFrozen : lexDynamic);

      if (slot.isAction())
      {
        summary = lexAction;
        icon = RefNode.actionIcon;
        // Shows as "return (parameter)"; for example, when an action has no return type and no
        // parameter type, both are null and it reads "void (void)".
        type = typestr(slot.asAction().getReturnType()) + " (" + typestr(slot.asAction().getParameterType()) + ")";
      }
      else if (slot.isTopic())
      {
        summary = lexTopic;
        icon = RefNode.topicIcon;
        type = typestr(slot.asTopic().getEventType());
      }
      else
      {
        summary = lexProperty;
        icon = RefNode.propertyIcon;
        // A frozen property shows its value type, while a dynamic one shows its declaring type
        // instead.
        if (slot.isFrozen())
          type = typestr(slot.asProperty().getType());
        else
          type = slot.getDeclaringType().toString();
      }
    }

    boolean isDisplayNameOverridden()
    {
      // Counts as overridden only when the map holds an entry for this exact slot name; the
      // renderer uses this to bold column 3.
      return displayNames != null && displayNames.get(slot.getName()) != null;
    }

    String toDisplayName()
    {
      if (displayNames != null)
      {
        BFormat format = displayNames.get(slot.getName());
        if (format != null) return format.getFormat();
      }

      // Falls back to the slot's default display name, looked up with a null context.
      return slot.getDefaultDisplayName(null);
    }

    String typestr(Type type)
    {
      return (type == null) ? "void" : type.toString();
    }

    String summary;
    BImage icon;
    int   index;
    Slot  slot;
    String definition;
    String type;
    String facetsString;
    int flags;
  }

  static class Model
    extends TableModel
  {
    Model(BTypeSlotSheet sheet)
    {
      this.sheet = sheet;
    }

    public int getRowCount() { return sheet.slots.length; }

    /**
     * Must match the branches in getColumnName and getValueAt, which cover columns 0 to 7 and
     * return "???" for any other index.
     */
    public int getColumnCount() { return 8; }

    public String getColumnName(int c)
    {
      if (c == 0) return sheet.lexSlot;
      if (c == 1) return sheet.lexIndex;
      if (c == 2) return sheet.lexName;
      if (c == 3) return sheet.lexDisplayName;
      if (c == 4) return sheet.lexDefinition;
      if (c == 5) return sheet.lexFlags;
      if (c == 6) return sheet.lexType;
      if (c == 7) return sheet.lexFacets;
      return "???";
    }

    public Object getSubject(int r) { return sheet.slots[r]; }

    public Object getValueAt(int row, int c)
    {
      SlotEntry s = sheet.slots[row];
      if (c == 0) return s.summary;
      // The index is turned into a string for display, but sortByColumn sorts this column by its
      // number instead.
      if (c == 1) return s.index + "";
      if (c == 2) return s.slot.getName();
      if (c == 3) return s.toDisplayName();
      if (c == 4) return s.definition;
      if (c == 5) return Flags.encodeToString(s.flags);
      if (c == 6) return s.type;
      if (c == 7) return s.facetsString;
      return "???";
    }

    public BImage getRowIcon(int row)
    {
      return sheet.slots[row].icon;
    }

    public boolean isColumnSortable(int column)
    {
      return true;
    }

    public void sortByColumn(int column, boolean ascending)
    {
      Object[] sort = new Object[sheet.slots.length];
      for(int i=0; i<sort.length; ++i)
      {
        switch(column)
        {
          case 1:
            // Sorting on the Index column compares Integers, so 10 comes after 9; a string
            // comparison would put "10" before "9". Every other column sorts by the text returned
            // from getValueAt, such as the encoded flags string.
            sort[i] = new Integer(sheet.slots[i].index);
            break;
          default:
            sort[i] = getValueAt(i,column).toString();
        }
      }

      // The keys are built in the current row order and passed with sheet.slots, and rows are read
      // straight from that array, so after this step the table shows rows in the new order.
      SortUtil.sort(sort, sheet.slots, ascending);
    }

    final private BTypeSlotSheet sheet;
  }

  static class Renderer extends TableCellRenderer
  {
    Renderer(BTypeSlotSheet sheet)
    {
      this.sheet = sheet;
    }

    public BFont getFont(Cell cell)
    {
      // Only the display name column changes font, and only for rows whose name the displayNames
      // map overrides; every other cell keeps the default font.
      if (cell.column == 3)
        if (sheet.slots[cell.row].isDisplayNameOverridden())
          return BTypeSlotSheet.overrideFont;

      return super.getFont(cell);
    }

    final private BTypeSlotSheet sheet;
  }

  static class Selection extends TableSelection
  {
    Selection(BTypeSlotSheet sheet)
    {
      this.sheet = sheet;
    }

    public void updateTable() { super.updateTable(); }

    final private BTypeSlotSheet sheet;
  }

}
