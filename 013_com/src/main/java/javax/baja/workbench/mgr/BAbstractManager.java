package javax.baja.workbench.mgr;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BMenu;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.util.BTitlePane;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BAbstractManager is the base of the manager views: a table of the
 * target's children of some types (its MgrModel), the commands that
 * create and edit them (its MgrController), and optionally a learn
 * table of discovered objects that can be added (its MgrLearn).
 * Subclasses make the model, and the learn where they discover.
 */
public abstract class BAbstractManager
  extends BWbComponentView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractManager.class);

  public BAbstractManager() {}

////////////////////////////////////////////////////////////////
// Parts
////////////////////////////////////////////////////////////////

  protected abstract MgrModel makeModel();

  protected MgrController makeController() { return new MgrController(this); }

  /**
   * The learn of a manager that discovers; null by default.
   */
  protected MgrLearn makeLearn() { return null; }

  protected MgrState makeState() { return new MgrState(); }

  /**
   * The parts are made on first use.
   */
  public final MgrModel getModel() { if (!initialized) init(); return model; }

  public final MgrController getController() { if (!initialized) init(); return controller; }

  /**
   * The learn, or null before the manager is made up (a toggle of a manager's constructor that
   * asks for it gets null, and the manager is not made up before its value is loaded).
   */
  public final MgrLearn getLearn() { return learn; }

  /**
   * True for a manager that discovers (it has a learn).
   */
  public boolean isLearnable() { init(); return learn != null; }

  /**
   * The component whose children the manager shows.
   */
  public final BComponent getTarget() { return target; }

  /**
   * Make the model, learn and controller (once) and lay them out.
   */
  protected void init()
  {
    if (initialized) return;
    // The flag is set before the parts are made, so a getModel or getController call made while
    // they are built returns at once instead of building again.
    initialized = true;
    model = makeModel();
    learn = makeLearn();
    controller = makeController();
    // All three parts are constructed before any init runs, so each init can reach the others
    // through the manager.
    model.init();
    if (learn != null) learn.init();
    controller.init();
    attach(model.getTable());
    updateLayout();
  }

  /**
   * Lay out the learn table (in learn mode, under its job bar) above the
   * table, each under its title, with the command buttons below; a
   * command with drop-down commands gets a menu on its button.
   */
  public void updateLayout()
  {
    BFlowPane buttons = new BFlowPane(BHalign.center);
    // This needs the controller, so it runs only after init has made the parts.
    MgrController.IMgrCommand[] cmds = controller.getCommands();
    for(int i=0; i<cmds.length; ++i)
    {
      BAbstractButton button;
      // Toggle commands get toggle buttons; every other command must be a MgrCommand, or the cast
      // fails.
      if (cmds[i] instanceof ToggleCommand)
        button = new BToggleButton((ToggleCommand)cmds[i], true, false);
      else
        button = new BButton((MgrController.MgrCommand)cmds[i]);
      MgrController.IMgrCommand[] drop = controller.getDropDownCommands(cmds[i]);
      if (drop != null && drop.length > 0) button.setMenuController(new DropDown(drop));
      buttons.add(null, button);
    }
    BWidget top = null;
    // The learn table is shown only in learn mode, and only for a manager that has a learn.
    if (learn != null && controller.learnMode.isSelected())
    {
      top = titled(learn.getTable(), learn.makeTableTitle());
      BWidget jobBar = learn.getJobBar();
      if (jobBar != null)
      {
        // The job bar is taken out of the pane of any earlier layout, so it can be placed in the
        // new pane.
        detach(jobBar);
        top = new BEdgePane(jobBar, top, null);
      }
    }
    BEdgePane pane = new BEdgePane();
    if (top != null) pane.setTop(top);
    pane.setCenter(titled(model.getTable(), model.makeTableTitle()));
    pane.setBottom(buttons);
    // The layout is rebuilt from scratch each time, replacing the previous content.
    setContent(pane);
  }

  /**
   * The table taken out of its parent, under its title where it has one.
   */
  private static BWidget titled(BWidget table, String title)
  {
    // Taking the table out of its parent first is what lets each new layout place the same table
    // again.
    detach(table);
    return title == null ? table : BTitlePane.makePane(title, table);
  }

  /**
   * The drop-down menu of a command's button: the commands the controller offers beside it.
   */
  static class DropDown
    implements BAbstractButton.MenuController
  {
    DropDown(MgrController.IMgrCommand[] commands) { this.commands = commands; }

    public BMenu getMenu(BAbstractButton owner)
    {
      BMenu menu = new BMenu();
      for(int i=0; i<commands.length; ++i) menu.add(null, (Command)commands[i]);
      return menu;
    }

    public boolean isMenuDistinct() { return true; }

    final MgrController.IMgrCommand[] commands;
  }

  /**
   * Take the widget out of its parent: a dynamic slot goes, a frozen one
   * (a pane's center, top...) gets an empty widget in its place.
   */
  static void detach(BWidget w)
  {
    BComponent parent = (BComponent)w.getParent();
    javax.baja.sys.Property p = w.getPropertyInParent();
    if (parent == null || p == null) return;
    // A frozen slot cannot be removed, so it is filled with an empty widget instead.
    if (p.isFrozen()) parent.set(p, new BNullWidget());
    else parent.remove(p);
  }

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
  {
    // The value must be a component, or the cast fails.
    target = (BComponent)value;
    init();
    // The model, the learn and the controller are loaded in the same order as init made them.
    model.load(target);
    if (learn != null) learn.load(target);
    controller.load(target);
    // the state is restored on the loaded parts (a learn reconnects to the session it loaded)
    MgrState cached = MgrState.getCached(MgrState.toKey(this));
    // Restoring comes after the parts are loaded, and the layout is redone because the restored
    // state can switch learn mode.
    if (cached != null) { state = cached; state.restore(this); updateLayout(); }
    // The commands are updated last, so they reflect both the loaded target and the restored
    // state.
    controller.updateCommands();
  }

  /**
   * Keep the state (shown columns, learn mode) for the next manager of
   * this type.
   */
  public void stopped()
    throws Exception
  {
    // A manager that was never made up has no state to keep.
    if (initialized)
    {
      // The state restored at load is reused; otherwise a new one is made.
      if (state == null) state = makeState();
      state.save(this);
      MgrState.cache(MgrState.toKey(this), state);
    }
    super.stopped();
  }

  boolean initialized;
  BComponent target;
  MgrModel model;
  MgrController controller;
  MgrLearn learn;
  MgrState state;
}
