/*
 * A form for adding a schedule: a text field takes a name, and a drop-down offers blank schedules
 * of several kinds. Picking a kind swaps in a new BScheduleFE loaded with that schedule. The
 * constructor fills the list, links the list's action to selectionChanged, selects the first entry
 * and runs the handler directly, so an editor exists before the form is shown. getSchedule returns
 * the picked schedule, wrapped in a BDailySchedule for control schedules, and schedule references
 * are offered only in that mode.
 */
package com.tridium.schedule.ui;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BCustomSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BScheduleReference;
import javax.baja.schedule.BWeekAndDaySchedule;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;

/* L14N skip */

public class BCompositeAdd extends BAbstractScheduleWidget
{

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

// Handlers
  public static final Action selectionChanged =  newAction(0, null);
  public void selectionChanged() { invoke(selectionChanged, null, null); }

////////////////////////////////////////////////////////////////
// BaseObject
////////////////////////////////////////////////////////////////

  /**
   * @return Type
   */
  public Type getType() { return TYPE; }
  /**
   * Value for type.
   */
  public static final Type TYPE = Sys.loadType(BCompositeAdd.class);

////////////////////////////////////////////////////////////////
// Logic
////////////////////////////////////////////////////////////////

  public void doSelectionChanged()
  {
    // Each list item's value is one of the schedule instances that loadList creates, so the cast
    // holds.
    SelectionItem item = (SelectionItem)this.typesList.getSelectedItem();
    this.selected = (BAbstractSchedule)item.value;

    // A new editor is built on each pick, based on the editor view's base object.
    this.fe = new BScheduleFE(this.ed.getView().getBase());
    this.fe.loadValue(this.selected, cx);
    BBorderPane bp = new BBorderPane(this.fe);
    this.edgePane.setCenter(bp);

    // Inside a dialog, the dialog is resized to fit the new editor. During construction getShell
    // is not a dialog, so nothing is resized.
    BWidgetShell shell = this.getShell();
    if (shell instanceof BDialog)
    {
      BDialog dialog = ((BDialog)shell);
      this.computePreferredSize();
      dialog.setScreenSizeToPreferredSize();
      dialog.relayout();
    }
  }

  public BAbstractSchedule getSchedule()
  {
    // Control schedules get the picked schedule wrapped in a new BDailySchedule; otherwise the
    // picked instance itself is returned.
    if (this.controlSchedule)
      return ( new BDailySchedule(this.selected));
    else
      return (this.selected);
  }

  public String name() { return name.getText(); }

  public void validate() throws Exception
  {
    // Does nothing until an editor has been built.
    if (this.fe != null) this.fe.validate();
  }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  void loadList(BList list)
  {
    // The date schedule starts out preset to today's day, month ordinal and year.
    String dateName = this.ed.lex("type.dateSchedule");
    BDateSchedule dateSched = new BDateSchedule();
    BAbsTime now = Clock.time();
    dateSched.setDay(now.getDay());
    dateSched.setMonth(now.getMonth().getOrdinal());
    dateSched.setYear(now.getYear());
    list.addItem(new SelectionItem(dateName, dateSched));

    String dateRangeName = this.ed.lex("type.dateRangeSchedule");
    list.addItem(new SelectionItem(dateRangeName, new BDateRangeSchedule()));

    String wndName = this.ed.lex("type.weekAndDaySchedule");
    list.addItem(new SelectionItem(wndName, new BWeekAndDaySchedule()));

    String csName = this.ed.lex("type.customSchedule");
    list.addItem(new SelectionItem(csName, new BCustomSchedule()));

    // A schedule reference is offered only for control schedules.
    if (this.controlSchedule)
    {
      String refName = this.ed.lex("type.scheduleReference");
      list.addItem(new SelectionItem(refName, new BScheduleReference()));
    }
  }

////////////////////////////////////////////////////////////////
// Class Lookup
////////////////////////////////////////////////////////////////
  static Class classFor(String typeName, boolean initialize)
  {
    try
    {
      Class c = Class.forName(typeName);
      // Same lookup as in BCalendarWidget: with a false flag the element class of an array type
      // name is returned.
      if (!initialize)
        c = c.getComponentType();
      return c;
    }
    catch (ClassNotFoundException e)
    {
      // A missing class is rethrown as an Error.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BListDropDown typesList;
  BTextField name;
  BEdgePane edgePane;
  BCompositeEd ed;
  BScheduleFE fe;
  BAbstractSchedule selected;
  Context cx;
  /**
   * Decides both whether schedule references are listed and whether getSchedule wraps the result.
   */
  boolean controlSchedule;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BCompositeAdd(BCompositeEd ced, String typeName, boolean controlSched, Context context)
  {
    this.ed = ced;
    this.controlSchedule = controlSched;
    this.cx = context;

    this.typesList = new BListDropDown();
    BList list = this.typesList.getList();
    list.setMultipleSelection(false);
    this.loadList(list);
    linkTo( this.typesList, BListDropDown.listActionPerformed,
            selectionChanged);

    // The given type name becomes the starting text of the name field.
    this.name = new BTextField(typeName);
    this.name.setVisibleColumns(40);

    BGridPane gridPane = new BGridPane(2);
    gridPane.setValign(BValign.center);
    gridPane.setHalign(BHalign.left);
    gridPane.add("nameLabel", new BLabel(lex("composite.name")));
    gridPane.add("name", this.name);

    gridPane.add("typeLabel", new BLabel(lex("composite.scheduleType")));
    gridPane.add("type", this.typesList);

    this.edgePane = new BEdgePane();
    this.edgePane.setTop(gridPane);
    this.setContent(this.edgePane);

    // The handler is called directly after picking the first entry, so selected and fe are set
    // when the constructor returns.
    this.typesList.setSelectedIndex(0);
    this.doSelectionChanged();
  }

}
