/*
 * Edits a composite schedule through a table of its child schedules, with buttons and popup menus
 * to add, edit, reorder, rename and delete entries, an optional calendar above and, in control
 * mode, a day editor on the right. Buttons, table selection changes and child-editor changes are
 * linked to the class actions, and the matching do-methods change the schedule field, refresh the
 * table model and call fireModified. The current and lastSelected fields hold the selection;
 * doSelected keeps them in step with the table row and passes the chosen schedule to the calendar
 * and day editor. Table rows follow the order of getSchedules, so up and down change that order by
 * reordering the composite's dynamic properties.
 */
package com.tridium.schedule.ui;

import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BCompositeSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.sys.Action;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;

/**
 * BCompositeEd allows the user to edit a composite schedule.
 *
 */
public class BCompositeEd
  extends BAbstractScheduleWidget
{
  /**
   * Each action is serviced by the do-method of the same name, for example edit by doEdit, and is
   * the link target for the matching button or editor event.
   */
  public static final Action edit = newAction(0, null);
  public static final Action add = newAction(0, null);
  public static final Action up = newAction(0, null);
  public static final Action down = newAction(0, null);
  public static final Action rename = newAction(0, null);
  public static final Action delete = newAction(0, null);
  /**
   * Linked from the table's selectionModified event, so every selection change runs doSelected.
   */
  public static final Action selected = newAction(0, null);
  /**
   * Linked from the day editor's modified event and the schedule editor's pluginModified event.
   */
  public static final Action setModified = newAction(0, null);

  /**
   * Edit schedule.
   */
  public void edit()
  {
    invoke(edit, null, null);
  }

  /**
   * Add schedule.
   */
  public void add()
  {
    invoke(add, null, null);
  }

  /**
   * Move schedule up in precedence.
   */
  public void up()
  {
    invoke(up, null, null);
  }

  /**
   * Move schedule down in precedence.
   */
  public void down()
  {
    invoke(down, null, null);
  }

  /**
   * Rename a schedule.
   */
  public void rename()
  {
    invoke(rename, null, null);
  }

  /**
   * Delete a schedule.
   */
  public void delete()
  {
    invoke(delete, null, null);
  }

  /**
   * Selected a schedule.
   */
  public void selected()
  {
    invoke(selected, null, null);
  }

  /**
   * Set the modified flag.
   */
  public void setModified()
  {
    invoke(setModified, null, null);
  }

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE;

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private void initFields()
  {
    // An empty lastSelected is also the value doSelected sets back whenever no row is chosen.
    showCalendar = true;
    lastSelected = "";
  }
  
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /** 
   * Constructor
   *
   * @param controlSchedule true if this widget will control the DayEd
   */
  public BCompositeEd(boolean controlSchedule)
  {
    // Shows the calendar by default.
    this(controlSchedule, true);
  }
  
  /** 
   * Constructor
   *
   * @param controlSchedule true if this widget will control the DayEd
   * @param showCalendar true if will show the calendar
   */
  public BCompositeEd(boolean controlSchedule, boolean showCalendar)
  {
    // initFields runs first so the constructor arguments below override its defaults.
    initFields();
    this.controlSchedule = controlSchedule;
    this.showCalendar = showCalendar;
    
    edgePane = new BEdgePane();
    // makeTable also creates the buttons, which updateButtons needs before any action can run.
    edgePane.setCenter(new BBorderPane(makeTable(), 10, 0, 0, 0));
    if (showCalendar)
    {
      calendar = new BCalendarWidget(false);
      edgePane.setTop(calendar);
    }
    if (controlSchedule)
    {
      // The day editor exists only in control mode; elsewhere daySlider stays null, which
      // setReadonly checks.
      daySlider = new BDayEd(true);
      linkTo(daySlider, BDayEd.modified, setModified);
      edgePane.setRight(new BBorderPane(daySlider, 10, 0, 0, 10));
    }
    setContent(edgePane);    
  }
  
////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  public void doAdd()
  {
    // The dialog is seeded with a free name from generateName, for example "Event1" when "Event"
    // is already a slot.
    BCompositeAdd adder = new BCompositeAdd(this, generateName("Event"),
      controlSchedule, context);
    int status;
    // The dialog reopens after each error so the user can correct input; the loop ends only on
    // cancel (break) or after a successful add (return).
    while (true)
    {

      String name;
      try
      {
        // 3 = ok/cancel buttons, 1 = ok pressed
        status = BDialog.open(this, lex("composite.add"), adder, 3, null);
        if (status != 1)
          break;

        adder.validate();
        name = adder.name();
        String slotName = SlotPath.escape(name);
        // Blank or whitespace-only names are rejected, and so is any name whose escaped slot name
        // already exists.
        if ((name == null) || (name.trim().length() == 0))
        {
          BDialog.error(this, lex("composite.enterName"));
        }
        else if (schedule.get(slotName) != null)
        {
          BDialog.error(this, lex("composite.nameAlreadyInUse"));
        }
        else
        {
          BAbstractSchedule sched = adder.getSchedule();
          slotName = SlotPath.escape(name);
          Property prop = schedule.add(slotName, sched);
          // Moving the new property to the top makes it row 0 of the table, which is then
          // selected.
          schedule.reorderToTop(prop);
          // The table model is updated after the reorder, before the table selection is set.
          table.getModel().updateTable();
          table.getSelection().select(0, true);
          table.sizeColumnsToFit();
          fireModified(null);
          return;
        }
      }
      catch (Exception something)
      {
        // Failures from validate or the add are reported, and the loop opens the dialog again.
        BDialog.error(this, something.getMessage());
      }
    }
    // Reached only after the dialog is cancelled.
    updateButtons();
  }

  public void doDelete()
  {
    int result = BDialog.confirm(this, lex("composite.delete") + " \"" + SlotPath.unescape(current.getName()) + '\"');
    // 4 = yes pressed
    if (result == 4)
    {
      // The row is read before removal so a neighbouring row can be selected afterwards.
      int row = table.getSelection().getRow();
      schedule.remove(current);
      current = null;
      table.getModel().updateTable();
      int len = schedule.getSchedules().length;
      // Example: deleting row 2 of three leaves len 2, so row >= len and row 1, the new last row,
      // is selected; deleting row 0 keeps row 0, which now holds the next schedule.
      if (len == 0)
        table.getSelection().deselectAll();
      else if (row >= len)
        table.getSelection().select(len-1, true);
      else
        table.getSelection().select(row);
      if (calendar != null)
        calendar.setSchedule(schedule);
      table.sizeColumnsToFit();
      fireModified(null);
    }
    updateButtons();
  }

  public void doEdit()
  {
    // determine schedule to edit
    int row = table.getSelection().getRow();
    // The edit button and menu item are enabled only while current is set, so a row is selected
    // here.
    BAbstractSchedule sched = schedule.getSchedules()[row];
    // A deep copy is taken before editing so cancelling can put the schedule back as it was.
    BAbstractSchedule inval = (BAbstractSchedule)sched.newCopy(true);

    // possibly slice off the DayEd part
    if (sched instanceof BDailySchedule)
      sched = ((BDailySchedule)sched).getDays();

    // Readonly state carries over to the editor, and its pluginModified events run setModified
    // while the dialog is open.
    BScheduleFE editor = new BScheduleFE(getView().getBase(), true);
    editor.setReadonly(isReadonly());
    editor.loadValue(sched, context);
    linkTo(editor, BScheduleFE.pluginModified, setModified);

    int status;
    while (true)
    {
      try
      {
        // lastSelected holds the unescaped display name of the selected row, used both as the
        // dialog title and to locate the slot on cancel.
        status = BDialog.open(this, lastSelected, editor, 3, null);
        if (status == 1)
        {
          editor.validate();
          setModified();
          break;
        }
        else
        {
          // cancelled: restore the original copy
          current = inval;
          // lastSelected is a display name, so it is escaped again to find the slot that receives
          // the copy.
          String slotName = SlotPath.escape(lastSelected);
          schedule.set(slotName, inval);
          break;
        }
      }
      catch (Exception nvg)
      {
        BDialog.error(this, nvg.getMessage());
      }
    }
  }

  public void doRename()
  {
    int row = table.getSelection().getRow();
    // Column 0 of the model holds the unescaped name.
    String oldName = (String)table.getModel().getValueAt(row, 0);

    // modal dialog for name of schedule
    BLabel label = new BLabel(lex("composite.enterName"));
    BTextField field = new BTextField(oldName, 40);
    BGridPane pane = new BGridPane(2);
    pane.add(null, label);
    pane.add(null, field);

    String name, slotName;
    while (true)
    {
      // Status 2 returns without changes; any other status checks the name, and the loop repeats
      // while the escaped name matches an existing slot, including the entry's own unchanged name.
      int status = BDialog.open(this, lex("composite.rename"), pane, 3, BDialog.QUESTION_ICON);
      // 2 = cancel pressed
      if (status == 2)
        return;
      name = field.getText();
      slotName = SlotPath.escape(name);
      if (schedule.get(slotName) == null)
        break;
      else
        BDialog.error(this, lex("composite.nameAlreadyInUse"));
    }

    // The old property is found by its escaped name and renamed to the escaped new name.
    slotName = SlotPath.escape(oldName);
    Property oldProperty = schedule.getProperty(slotName);
    schedule.rename(oldProperty, SlotPath.escape(name), null);
    // Keeping lastSelected in step means later edit titles and cancel restores use the renamed
    // slot.
    lastSelected = name;
    table.getModel().updateTable();
    table.sizeColumnsToFit();
    fireModified(null);
    updateButtons();
  }

  public void doSelected()
  {
    int row = table.getSelection().getRow();
    // With no selection or an empty table, current is cleared, the day editor shows an empty day
    // and the calendar shows the whole composite.
    if ((row < 0) || (table.getModel().getRowCount() <= 0))
    {
      current = null;
      if (controlSchedule)
        setSlider(null);
      if (calendar != null)
        calendar.setSchedule(schedule);
      updateButtons();
      lastSelected = "";
      return;
    }

    String name = (String)table.getModel().getValueAt(row, 0);
    if (name == null)
    {
      current = null;
      if (controlSchedule)
        setSlider(null);
      if (calendar != null)
        calendar.setSchedule(schedule);
      updateButtons();
      lastSelected = "";
      return;
    }

    // Returns early when the row's name is the one already selected, so nothing is refreshed.
    if (name == lastSelected)
    {
      return;
    }
    lastSelected = name;
    String slotName = SlotPath.escape(name);
    // The selected child is found by its escaped slot name.
    current = (BAbstractSchedule)schedule.get(slotName);

    if (controlSchedule)
    {
      // Control mode casts current to BDailySchedule and shows its day schedule in the day editor.
      BDaySchedule days = ((BDailySchedule)current).getDay();
      setSlider(days);
    }

    if (calendar != null)
      calendar.setSchedule(current);

    updateButtons();
  }

  public void doSetModified()
  {
    if (calendar != null)
    {
      // The calendar and the table summary are refreshed only when a calendar exists, but
      // fireModified always runs.
      calendar.setSchedule(current);
      table.getModel().updateTable();
    }
    fireModified(null);
  }

  public void doUp()
  {
    // move swaps the entry with its neighbour and selects the moved row; updateButtons then
    // accounts for the new position.
    move(true);
    updateButtons();
  }

  public void doDown()
  {
    move(false);
    updateButtons();
  }

////////////////////////////////////////////////////////////////
// Readonly
////////////////////////////////////////////////////////////////

  public void setReadonly(boolean readonly)
  {
    // The buttons and, when present, the day editor follow the readonly state.
    super.setReadonly(readonly);
    updateButtons();
    if (daySlider != null)
      daySlider.setReadonly(readonly);
  }

////////////////////////////////////////////////////////////////
// Private Methods
////////////////////////////////////////////////////////////////

  private final String generateName(String prefix)
  {
    // Tries the bare prefix, then appends 1, 2 and so on: with "Event" and "Event1" taken, the
    // result is "Event2".
    int cnt = 0;
    String ret = prefix;
    while (schedule.getProperty(ret) != null)
      ret = prefix + (++cnt);
    return ret;
  }

  private final Property[] getDynamicProperties()
  {
    // Collects only dynamic properties, in slot order, so reorder receives just those.
    Array props = new Array(Property.class);
    for (SlotCursor c = schedule.getProperties(); c.next(); )
    {
      Property prop = c.property();
      if (prop.isDynamic())
      {
        props.add(prop);
      }
    }
    return (Property[])props.trim();
  }

  private final int indexOf(Property[] a, String name)
  {
    int len = a.length;
    // Scans from the end and returns the last match, or -1 when none matches.
    while (--len >= 0)
      if (a[len].getName().equals(name))
        return len;
    return -1;
  }

  private final void move(boolean up)
  {
    int row = table.getSelection().getRow();
    String name = (String)table.getModel().getValueAt(row, 0);
    Property[] props = getDynamicProperties();
    // Example: for properties [A, B, C] with B selected, moving up gives index 1 and newIndex 0,
    // and the array becomes [B, A, C]; the buttons and menu offer a move only when the neighbour
    // row exists.
    int index = indexOf(props, SlotPath.escape(name));
    int newIndex;

    if (up)
      newIndex = index - 1;
    else
      newIndex = index + 1;

    Property temp = props[index];
    props[index] = props[newIndex];
    props[newIndex] = temp;
    schedule.reorder(props);
    table.getModel().updateTable();

    TableSelection selection = table.getSelection();
    // The selection follows the moved entry to its new row.
    if (up)
      selection.select(row - 1, true);
    else
      selection.select(row + 1, true);

    fireModified(null);
  }

  private final BWidget makeTable()
  {
    BEdgePane pane = new BEdgePane();
    table = new BTable(new Model(), new Controller());
    // With single selection, getRow identifies exactly one schedule for every action.
    table.setMultipleSelection(false);
    linkTo(table, BTable.selectionModified, selected);

    editButton   = new BButton(Utils.imgAdd, lex("composite.edit"));
    linkTo(editButton, BButton.actionPerformed, edit);
    addButton    = new BButton(Utils.imgAdd, lex("composite.add"));
    linkTo(addButton, BButton.actionPerformed, add);
    upButton     = new BButton(Utils.imgUp, lex("composite.precedence"));
    linkTo(upButton, BButton.actionPerformed, up);
    downButton   = new BButton(Utils.imgDown, lex("composite.precedence"));
    linkTo(downButton, BButton.actionPerformed, down);
    renameButton = new BButton(Utils.imgRename, lex("composite.rename"));
    linkTo(renameButton, BButton.actionPerformed, rename);
    deleteButton = new BButton(Utils.imgDelete, lex("composite.delete"));
    linkTo(deleteButton, BButton.actionPerformed, delete);

    // Six columns place all six buttons in one row of equal widths.
    BGridPane buttonPane = new BGridPane(6);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.setColumnAlign(BHalign.fill);
    editButton.setButtonStyle(BButtonStyle.toolBar);
    addButton.setButtonStyle(BButtonStyle.toolBar);
    upButton.setButtonStyle(BButtonStyle.toolBar);
    downButton.setButtonStyle(BButtonStyle.toolBar);
    renameButton.setButtonStyle(BButtonStyle.toolBar);
    deleteButton.setButtonStyle(BButtonStyle.toolBar);
    buttonPane.add(null, addButton);
    buttonPane.add(null, editButton);
    buttonPane.add(null, upButton);
    buttonPane.add(null, downButton);
    buttonPane.add(null, renameButton);
    buttonPane.add(null, deleteButton);

    pane.setCenter(table);
    pane.setBottom(new BBorderPane(buttonPane, 10, 0, 0, 0));
    // At build time current is null, so edit, rename and delete start disabled.
    updateButtons();
    return pane;
  }

  void setSlider(BDaySchedule drd)
  {
    // A null day becomes an empty BDaySchedule and also makes the day editor readonly.
    if (drd == null)
      daySlider.setDaySchedule(absSched, new BDaySchedule());
    else
      daySlider.setDaySchedule(absSched, drd);
    daySlider.setReadonly(isReadonly() || (drd == null));
    daySlider.relayout();
  }

  private final void updateButtons()
  {
    // Edit, delete and rename need a current schedule; add needs only write access.
    editButton.setEnabled(!isReadonly() && (current != null));
    addButton.setEnabled(!isReadonly());
    deleteButton.setEnabled(!isReadonly() && (current != null));
    renameButton.setEnabled(!isReadonly() && (current != null));

    int i = table.getSelection().getRow();
    // Up needs a row below the top; down needs a selection that is not the last row, which rules
    // out row -1.
    upButton.setEnabled(!isReadonly() && (i > 0));
    downButton.setEnabled((i >= 0) && (i != table.getModel().getRowCount()-1) && !isReadonly());
  }

  /**
   * Loads the named class; with flag false it returns the component type, so an array descriptor
   * yields its element class. ClassNotFoundException is rethrown as NoClassDefFoundError.
   */
  static Class class_(String s, boolean flag)
  {
    try
    {
      Class c = Class.forName(s);
      if(!flag)
        c = c.getComponentType();
      return c;
    }
    catch(ClassNotFoundException e)
    {
      String message = e.getMessage();
      throw new NoClassDefFoundError(message);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private boolean controlSchedule;

  BEdgePane edgePane;
  BCalendarWidget calendar;
  BAbstractSchedule absSched;
  boolean showCalendar;
  BDayEd daySlider;
  
  Context context;

  BTable table;
  BCompositeSchedule schedule;
  BAbstractSchedule current;
  String lastSelected;

  BButton addButton;
  BButton editButton;
  BButton deleteButton;
  BButton upButton;
  BButton downButton;
  BButton renameButton;

  /**
   * Caches the class used to register TYPE.
   */
  static Class typeClass;

  static
  {
    Class c;
    // Resolves BCompositeEd itself from its array descriptor, then registers it with Sys to
    // produce TYPE.
    if((c = typeClass) == null)
      typeClass = c = class_("[Lcom.tridium.schedule.ui.BCompositeEd;", false);
    TYPE = Sys.loadType(c);
  }

////////////////////////////////////////////////////////////////
// Context Menu Commands
////////////////////////////////////////////////////////////////

  /** Create and execute a "add" command invoke a table background popup. */
  private class CmdAdd
    extends Command
  {
    /**
     * Popup commands call the do-methods directly, not through the actions.
     */
    CmdAdd() { super(BCompositeEd.this, lex("composite.add"), Utils.imgAdd, null, null); }  
    public CommandArtifact doInvoke() { doAdd(); return null; }
  }
  
  /** Create and execute a "delete" command invoke a table cell popup. */
  private class CmdDelete
    extends Command
  {
    CmdDelete() { super(BCompositeEd.this, lex("composite.delete"), Utils.imgDelete, null, null); }
    public CommandArtifact doInvoke() { doDelete(); return null; }
  }
  
  /** Create and execute a "up" command invoke a table cell popup. */
  private class CmdUp
    extends Command
  {
    CmdUp() { super(BCompositeEd.this, lex("composite.precedence"), Utils.imgUp, null, null); }
    public CommandArtifact doInvoke() { doUp(); return null; }
  }
  
  /** Create and execute a "down" command invoke a table cell popup. */
  private class CmdDown
    extends Command
  {
    CmdDown() { super(BCompositeEd.this, lex("composite.precedence"), Utils.imgDown, null, null); }
    public CommandArtifact doInvoke() { doDown(); return null; }
  }
  
  /** Create and execute a "edit" command invoke a table cell popup. */
  private class CmdEdit
    extends Command
  {
    CmdEdit() { super(BCompositeEd.this, lex("composite.edit"), Utils.imgEdit, null, null); }
    public CommandArtifact doInvoke() { doEdit(); return null; }
  }
  
  /** Create and execute a "rename" command invoke a table cell popup. */
  private class CmdRename
    extends Command
  {
    CmdRename() { super(BCompositeEd.this, lex("composite.rename"), Utils.imgRename, null, null); }
    public CommandArtifact doInvoke() { doRename(); return null; }
  }
  
////////////////////////////////////////////////////////////////
// Implementation Classes
////////////////////////////////////////////////////////////////

  class Controller extends TableController
  {
    /** Override to add popup commands. */
    protected void backgroundPopup(BMouseEvent e)
    {
      // No popup menus appear while readonly.
      if (isReadonly()) return;
      BMenu m = new BMenu();
      m.add(null, new CmdAdd());
      m.open(getTable(), e.getX(), e.getY());
    }

    /** Override to add popup commands. */
    protected void cellPopup(BMouseEvent e, int row, int col)
    {
      if (isReadonly()) return;
      BMenu m = new BMenu();
      m.add(null, new CmdAdd());
      // Edit, rename and delete appear only with a current schedule; up and down use the same row
      // bounds as the buttons.
      if (current != null)
      {
        m.add(null, new CmdEdit());
        m.add(null, new CmdRename());
        
        if (row > 0)
          m.add(null, new CmdUp());   
        if (row < getTable().getModel().getRowCount()-1)
          m.add(null, new CmdDown()); 
        
        m.add(null, new CmdDelete());   
      }
      m.open(getTable(), e.getX(), e.getY());
    }
    
    /** Override to add double-click edit processing. */
    protected void cellDoubleClicked(BMouseEvent e, int row, int col)
    {
      // A double-click goes through the edit action, the same path as the edit button.
      edit();
    }
  }

  class Model extends TableModel
  {
    public int getColumnCount() 
    { 
      return 2; 
    }
    
    public String getColumnName(int col)
    {
      return col == 0 ?
        lex("composite.name") : lex("composite.summary");
    }
    
    public int getRowCount() 
    { 
      // With no schedule loaded, the table has zero rows.
      return schedule == null ?
        0 : schedule.getSchedules().length; 
    }
    
    public Object getValueAt(int row, int col) 
    {
      BAbstractSchedule col0 = schedule.getSchedules()[row];
      // Column 0 is the unescaped child name; every other column is the schedule's text summary.
      if (col == 0)
        return SlotPath.unescape(col0.getName());
      // In control mode only the days part of a daily schedule is summarised.
      if (controlSchedule && (col0 instanceof BDailySchedule))
        col0 = ((BDailySchedule)col0).getDays();
      // The context is taken from the view the first time it is needed and kept in the field that
      // doAdd also uses.
      if (context == null)
      {
        BAbstractScheduleView view = getView();
        if (view != null)
          context = view.context;
      }
      Context cx = context;
      // The summary is formatted with a new BasicContext built from just the user and language of
      // the stored context.
      if (cx != null)
        cx = new BasicContext(cx.getUser(), cx.getLanguage());
      return col0.toString(cx);
    }
  }
}
