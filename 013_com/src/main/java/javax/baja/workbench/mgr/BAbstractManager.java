package javax.baja.workbench.mgr;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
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
    initialized = true;
    model = makeModel();
    learn = makeLearn();
    controller = makeController();
    model.init();
    if (learn != null) learn.init();
    controller.init();
    attach(model.getTable());
    updateLayout();
  }

  /**
   * Lay out the learn table (in learn mode) above the table, with the
   * command buttons below.
   */
  public void updateLayout()
  {
    BFlowPane buttons = new BFlowPane(BHalign.center);
    MgrController.IMgrCommand[] cmds = controller.getCommands();
    for(int i=0; i<cmds.length; ++i)
    {
      if (cmds[i] instanceof ToggleCommand)
        buttons.add(null, new BToggleButton((ToggleCommand)cmds[i], true, false));
      else
        buttons.add(null, new BButton((MgrController.MgrCommand)cmds[i]));
    }
    BWidget top = null;
    if (learn != null && controller.learnMode.isSelected())
      top = learn.getTable();
    BEdgePane pane = new BEdgePane();
    detach(model.getTable());
    if (top != null) { detach(top); pane.setTop(top); }
    pane.setCenter(model.getTable());
    pane.setBottom(buttons);
    setContent(pane);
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
    if (p.isFrozen()) parent.set(p, new BNullWidget());
    else parent.remove(p);
  }

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
  {
    target = (BComponent)value;
    init();
    MgrState cached = MgrState.getCached(MgrState.toKey(this));
    if (cached != null) { state = cached; state.restore(this); updateLayout(); }
    model.load(target);
    if (learn != null) learn.load(target);
    controller.load(target);
    controller.updateCommands();
  }

  /**
   * Keep the state (shown columns, learn mode) for the next manager of
   * this type.
   */
  public void stopped()
    throws Exception
  {
    if (initialized)
    {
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
