package javax.baja.workbench.mgr;

import java.util.ArrayList;

import javax.baja.job.BJob;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.treetable.TreeTableSubject;
import javax.baja.util.Lexicon;
import javax.baja.workbench.component.table.ComponentTableSubject;

/**
 * MgrController holds the commands of a manager (New, Edit, Learn
 * Mode, Discover, Add, Match) and answers the tables' mouse, menu and
 * drop events with them.
 */
public class MgrController
  extends MgrSupport
{
  public MgrController(BAbstractManager manager)
  {
    super(manager);
    BWidget owner = manager;
    newCommand = new NewCommand(owner);
    edit       = new EditCommand(owner);
    learnMode  = new LearnModeCommand(owner);
    discover   = new DiscoverCommand(owner);
    add        = new AddCommand(owner);
    match      = new MatchCommand(owner);
    cancel     = new CancelCommand(owner);
    // quickAdd and quickMatch are made here but makeCommands never lists them, so they appear only
    // where a subclass places them.
    quickAdd   = new MgrCommand(owner, "Quick Add") { public CommandArtifact doInvoke() throws Exception { return doQuickAdd(null); } };
    quickMatch = new MgrCommand(owner, "Quick Match") { public CommandArtifact doInvoke() throws Exception { return doQuickMatch(null); } };
  }

  public void init()
  {
    // The list is built here rather than in the constructor, so an overriding makeCommands runs
    // after the subclass's own fields are set.
    commands = makeCommands();
    updateCommands();
  }

  /**
   * The commands shown as the manager's buttons; Learn Mode, Discover,
   * Add and Match only when the manager has a learn.
   */
  protected IMgrCommand[] makeCommands()
  {
    ArrayList acc = new ArrayList();
    acc.add(newCommand);
    acc.add(edit);
    if (getManager().getLearn() != null)
    {
      acc.add(learnMode);
      acc.add(discover);
      acc.add(add);
      acc.add(match);
    }
    return (IMgrCommand[])acc.toArray(new IMgrCommand[acc.size()]);
  }

  public IMgrCommand[] getCommands()
  {
    // Built on first use when init has not run yet; a copy is returned so callers cannot reorder
    // the shared array.
    if (commands == null) commands = makeCommands();
    return commands.clone();
  }

  /**
   * Commands offered in a drop down beside the command, or null.
   */
  public IMgrCommand[] getDropDownCommands(IMgrCommand current)
  {
    return null;
  }

  /**
   * Enable each command for the current selections.
   */
  public void updateCommands()
  {
    BAbstractManager m = getManager();
    MgrModel model = m.getModel();
    // A model without a table counts as no selected rows, so Edit and Match stay disabled.
    int rows = model.getTable() == null ? 0 : model.getTable().getSelection().getRows().length;
    newCommand.setEnabled(model.getNewTypes().length > 0);
    edit.setEnabled(rows > 0);
    MgrLearn learn = m.getLearn();
    // With no learn or no learn table nothing counts as found, which keeps Add and Match disabled.
    int found = learn == null || learn.getTable() == null ? 0 : learn.getTable().getSelectedObjects().length;
    add.setEnabled(found > 0);
    // Match needs exactly one discovery and exactly one row, the same test doMatch makes.
    match.setEnabled(found == 1 && rows == 1);
  }

  /**
   * The commands of a followed by those of b.
   */
  public static IMgrCommand[] append(IMgrCommand[] a, IMgrCommand[] b)
  {
    // For a of 2 and b of 3 the result has 5 entries, with b starting at index 2; a null array
    // throws.
    IMgrCommand[] r = new IMgrCommand[a.length + b.length];
    System.arraycopy(a, 0, r, 0, a.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  /**
   * The components of the selected rows of the manager's table.
   */
  public BComponent[] getSelectedComponents()
  {
    return getManager().getModel().getSelectedRows();
  }

  /**
   * The indexes of the selected rows of the manager's table.
   */
  public int[] getSelectedRows()
  {
    return getManager().getModel().getTable().getSelection().getRows();
  }

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////

  /**
   * An empty edit of the manager under the label; rows are added to it.
   */
  public MgrEdit makeEdit(String label)
  {
    return new MgrEdit(getManager(), label);
  }

  /**
   * Make count new components of the type and open them for editing;
   * they are added when the edit is accepted.
   */
  public MgrEdit makeNewEdit(MgrTypeInfo type, int count)
    throws Exception
  {
    MgrModel model = getManager().getModel();
    MgrEdit e = new MgrEdit(getManager(), newCommand.getLabel());
    // Each row offers all the new types, so the user can switch kinds in the dialog; a count of 0
    // gives an empty edit that invoke skips.
    for(int i=0; i<count; ++i)
      e.addRow(model.newInstance(type), model.getNewTypes());
    return e;
  }

  public CommandArtifact doNew(Context cx)
    throws Exception
  {
    MgrTypeInfo[] types = getManager().getModel().getNewTypes();
    // With no creatable type New does nothing; otherwise the first type is the default.
    if (types.length == 0) return null;
    return makeNewEdit(types[0], 1).invoke(cx);
  }

  /**
   * Edit the selected rows together.
   */
  public CommandArtifact doEdit(Context cx)
    throws Exception
  {
    BComponent[] sel = getManager().getModel().getSelectedRows();
    if (sel.length == 0) return null;
    MgrEdit e = new MgrEdit(getManager(), edit.getLabel());
    for(int i=0; i<sel.length; ++i) e.addRow(sel[i]);
    e.setSelectAll(true);
    return e.invoke(cx);
  }

  /**
   * Start discovery: by default show the learn table.
   */
  public CommandArtifact doDiscover(Context cx)
    throws Exception
  {
    // The layout is updated here as LearnModeCommand.doInvoke does, so the learn table shows at
    // once.
    learnMode.setSelected(true);
    getManager().updateLayout();
    return null;
  }

  /**
   * Add the discovered objects selected in the learn table.
   */
  public CommandArtifact doAdd(Context cx)
    throws Exception
  {
    MgrLearn learn = getManager().getLearn();
    if (learn == null) return null;
    return doAdd(learn.getTable().getSelectedObjects(), cx);
  }

  /**
   * Add the discovered objects.
   */
  protected CommandArtifact doAdd(Object[] found, Context cx)
    throws Exception
  {
    MgrLearn learn = getManager().getLearn();
    // An empty selection returns before any edit or dialog is made.
    if (learn == null || found.length == 0) return null;
    return learn.makeAddEdit(add.getLabel(), found).invoke(cx);
  }

  /**
   * Match the discovered object selected in the learn table to the row
   * selected in the table.
   */
  public CommandArtifact doMatch(Context cx)
    throws Exception
  {
    MgrLearn learn = getManager().getLearn();
    if (learn == null) return null;
    Object found = learn.getTable().getSelectedObject();
    BComponent[] sel = getManager().getModel().getSelectedRows();
    // Same rule as the enabling of Match: one discovery and one row, else nothing happens.
    if (found == null || sel.length != 1) return null;
    return doMatch(found, sel[0], cx);
  }

  /**
   * Match the discovered object to the component.
   */
  public CommandArtifact doMatch(Object found, BComponent target, Context cx)
    throws Exception
  {
    // makeMatchEdit throws IllegalArgumentException when the discovery cannot be matched to the
    // target.
    return getManager().getLearn().makeMatchEdit(match.getLabel(), found, target).invoke(cx);
  }

  /** Add the selected discoveries without editing them first. */
  public CommandArtifact doQuickAdd(Context cx)
    throws Exception
  {
    MgrLearn learn = getManager().getLearn();
    Object[] found = learn == null ? new Object[0] : learn.getTable().getSelectedObjects();
    if (found.length == 0) return null;
    // commit instead of invoke, so no dialog opens; the new rows carry only what toRow put in
    // them.
    return learn.makeAddEdit(quickAdd.getLabel(), found).commit(cx);
  }

  /** Match the selected discovery to the selected row without editing. */
  public CommandArtifact doQuickMatch(Context cx)
    throws Exception
  {
    MgrLearn learn = getManager().getLearn();
    Object found = learn == null ? null : learn.getTable().getSelectedObject();
    BComponent[] sel = getSelectedComponents();
    if (found == null || sel.length != 1) return null;
    return learn.makeMatchEdit(quickMatch.getLabel(), found, sel[0]).commit(cx);
  }

  /** The table of the manager's rows. */
  public BMgrTable getTable() { return getManager().getModel().getTable(); }

  /** The table of the discoveries, or null without a learn. */
  public BLearnTable getLearnTable()
  {
    MgrLearn l = getManager().getLearn();
    return l == null ? null : l.getTable();
  }

  /**
   * Cancel the learn's discovery job.
   */
  public CommandArtifact doCancel(Context cx)
  {
    MgrLearn learn = getManager().getLearn();
    BComponent job = learn == null ? null : learn.getJob();
    // A job that is not a BJob, or no learn at all, is left alone.
    if (job instanceof BJob) ((BJob)job).cancel();
    return null;
  }

////////////////////////////////////////////////////////////////
// Table events
////////////////////////////////////////////////////////////////

  public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col)
  {
    // Going through the command keeps a double click under the same enabling as the button.
    if (edit.isEnabled()) edit.invoke();
  }

  public void cellDoubleClicked(BLearnTable table, BMouseEvent event, int row, int col)
  {
    if (add.isEnabled()) add.invoke();
  }

  public BMenu makePopup(BMgrTable table, ComponentTableSubject subject, BMenu menu)
  {
    if (menu == null) menu = new BMenu();
    // The separator sets these commands off from any items already in a passed menu.
    menu.add(null, new BSeparator());
    menu.add("mgrNew", newCommand);
    menu.add("mgrEdit", edit);
    return menu;
  }

  public BMenu makePopup(BLearnTable table, TreeTableSubject subject, BMenu menu)
  {
    if (menu == null) menu = new BMenu();
    menu.add("mgrAdd", add);
    menu.add("mgrMatch", match);
    return menu;
  }

  public BMenu makeOptionsMenu(BMgrTable table, BMenu menu)
  {
    return menu;
  }

  public BMenu makeOptionsMenu(BLearnTable table, BMenu menu)
  {
    return menu;
  }

  /**
   * A drag from the learn table adds the dragged discoveries; any other
   * drop is the component table's own.
   */
  public CommandArtifact drop(BMgrTable table, TransferContext context)
    throws Exception
  {
    Object data = context.getEnvelope().getData(TransferFormat.string);
    // Only a string naming this manager's hash code counts as a drag from its learn table;
    // anything else falls through to the table's own drop.
    if (data != null && data.equals("dragFromLearn:" + getManager().hashCode()))
      return doAdd(context);
    return table.superDrop(context);
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  public interface IMgrCommand
  {
    public String getLabel();
    public boolean isEnabled();
    public CommandArtifact invoke();
  }

  public static class MgrCommand
    extends Command
    implements IMgrCommand
  {
    public MgrCommand(BWidget owner, String label)
    {
      super(owner, label);
    }

    public MgrCommand(BWidget owner, Lexicon lex, String keyBase)
    {
      super(owner, lex, keyBase);
    }

    /** Where the command shows (bits of its owner's choosing). */
    public int getFlags() { return flags; }

    public void setFlags(int flags) { this.flags = flags; }

    /**
     * Not read by this class; each owner decides what its bits mean.
     */
    private int flags;
  }

  public static class MgrToggleCommand
    extends ToggleCommand
    implements IMgrCommand
  {
    public MgrToggleCommand(BWidget owner, String label)
    {
      super(owner, label);
    }

    public MgrToggleCommand(BWidget owner, Lexicon lex, String keyBase)
    {
      super(owner, lex, keyBase);
    }

    /** Where the command shows (bits of its owner's choosing). */
    public int getFlags() { return flags; }

    public void setFlags(int flags) { this.flags = flags; }

    private int flags;
  }

  class NewCommand extends MgrCommand
  {
    NewCommand(BWidget owner) { super(owner, "New"); }
    public CommandArtifact doInvoke() throws Exception { return doNew(null); }
  }

  class EditCommand extends MgrCommand
  {
    EditCommand(BWidget owner) { super(owner, "Edit"); }
    public CommandArtifact doInvoke() throws Exception { return doEdit(null); }
  }

  class DiscoverCommand extends MgrCommand
  {
    DiscoverCommand(BWidget owner) { super(owner, "Discover"); }
    public CommandArtifact doInvoke() throws Exception { return doDiscover(null); }
  }

  class AddCommand extends MgrCommand
  {
    AddCommand(BWidget owner) { super(owner, "Add"); }
    public CommandArtifact doInvoke() throws Exception { return doAdd(null); }
  }

  class MatchCommand extends MgrCommand
  {
    MatchCommand(BWidget owner) { super(owner, "Match"); }
    public CommandArtifact doInvoke() throws Exception { return doMatch(null); }
  }

  class CancelCommand extends MgrCommand
  {
    CancelCommand(BWidget owner) { super(owner, "Cancel"); }
    public CommandArtifact doInvoke() throws Exception { return doCancel(null); }
  }

  class LearnModeCommand extends MgrToggleCommand
  {
    LearnModeCommand(BWidget owner) { super(owner, "Learn Mode"); }
    public CommandArtifact doInvoke() throws Exception
    {
      // The layout is updated after the toggle flips, so the learn side shows or hides to match.
      CommandArtifact a = super.doInvoke();
      getManager().updateLayout();
      return a;
    }
  }

  public final MgrCommand newCommand;
  public final MgrCommand edit;
  public final MgrToggleCommand learnMode;
  public final MgrCommand discover;
  public final MgrCommand add;
  public final MgrCommand match;
  public final MgrCommand cancel;
  public final MgrCommand quickAdd;
  public final MgrCommand quickMatch;
  /**
   * Null until init or getCommands builds it.
   */
  IMgrCommand[] commands;
}
