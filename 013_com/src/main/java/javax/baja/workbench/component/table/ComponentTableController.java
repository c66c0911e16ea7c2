package javax.baja.workbench.component.table;

import com.tridium.workbench.commands.PasteSpecialCommand;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.commands.CopyCommand;
import javax.baja.ui.commands.CutCommand;
import javax.baja.ui.commands.DeleteCommand;
import javax.baja.ui.commands.DuplicateCommand;
import javax.baja.ui.commands.PasteCommand;
import javax.baja.ui.commands.RenameCommand;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableSubject;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.commands.ComponentReorderCommand;
import javax.baja.workbench.nav.menu.NavMenuUtil;

/**
 * This is the controller for the BComponentTable.
 */
public class ComponentTableController extends TableController
{
////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  /**
   * Return whether a double click will hyperlink to the component.
   */
  public boolean isHyperlinkOnDoubleClick()
  {
    return hyperlinkOnDoubleClick;
  }

  /**
   * Set whether a double click will hyperlink to the component.
   * By default, the controller hyperlinks on a double click.
   */
  public void setHyperlinkOnDoubleClick(boolean value)
  {
    hyperlinkOnDoubleClick = value;
  }

////////////////////////////////////////////////////////////////
// Handlers
////////////////////////////////////////////////////////////////

  /**
   * If hyperlinkOnDoubleClick is true, the controller will
   * hyperlink to the nav-ord of the selected row's component.
   */
  protected void handleEnter(BKeyEvent event)
  {
    super.handleEnter(event);
    // The same flag governs both Enter and double click, so turning it off disables both.
    if (!hyperlinkOnDoubleClick) return;
    BComponentTable table = (BComponentTable)getTable();
    // Does nothing if no row is selected; throws if the selected row has left the model.
    int row = getSelection().getRow();
    if (row < 0) return;
    BComponent comp = table.getComponentModel().getComponentAt(row);
    BOrd ord = comp.getNavOrd();

    BWidgetShell shell = table.getShell();
    // Components without a nav ord, or tables not hosted in a workbench shell, are ignored.
    if (ord==null || !(shell instanceof BWbShell))
      return;

    BWbShell wbShell = (BWbShell)shell;
    wbShell.hyperlink(ord);
  }

  /**
   * If hyperlinkOnDoubleClick is true, the controller will
   * hyperlink to the nav-ord of the cell's component.
   */
  protected void cellDoubleClicked(BMouseEvent event, int row, int col)
  {
    super.cellDoubleClicked(event, row, col);
    if (!hyperlinkOnDoubleClick) return;
    BComponentTable table = (BComponentTable)getTable();
    BComponent comp = table.getComponentModel().getComponentAt(row);
    BOrd ord = comp.getNavOrd();
    BWidgetShell shell = table.getShell();
    if (ord==null || !(shell instanceof BWbShell))
      return;

    BWbShell wbShell = (BWbShell)shell;
    // The mouse event is passed along so the shell can act on its modifiers, which the Enter path
    // cannot supply.
    wbShell.hyperlink(new HyperlinkInfo(ord, event));
  }

  /**
   * Delegates to makePopup(ComponentTableSubject).
   */
  public final BMenu makePopup(TableSubject subject)
  {
    // Selections of this table always produce a ComponentTableSubject, so the cast holds for
    // subjects it builds.
    return makePopup((ComponentTableSubject)subject);
  }

  /**
   * Called to make a context menu for the specified subject.
   */
  public BMenu makePopup(ComponentTableSubject subject)
  {
    BComponentTable table     = (BComponentTable)getTable();
    BComponent component = table.getContainer();

    // if subject is multiple components
    if (subject.size()>1) 
      return NavMenuUtil.makeMenu(table, subject);

    // if subject has a valid active component
    BComponent active = subject.getActiveComponent();
    if (active != null)
      return NavMenuUtil.makeMenu(table, active);

    // default context menu
    BMenu menu = new BMenu();
    menu.add("copy",             new CopyCommand(table));
    menu.add("cut",              new CutCommand(table));
    menu.add("paste",            new PasteCommand(table));
    menu.add("pasteSpecial",     new PasteSpecialCommand(table, component));
    menu.add("duplicate",        new DuplicateCommand(table));
    menu.add("sep1",             new BSeparator());
    menu.add("delete",           new DeleteCommand(table));
    menu.add("sep2",             new BSeparator());
    menu.add("rename",           new RenameCommand(table));
    menu.add("reorder",          new ComponentReorderCommand(table, component));

    return menu;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private boolean hyperlinkOnDoubleClick = true;
}
