/*
 * Handles mouse actions for a bql table. On a double click it runs the default handling, reads the
 * row's nav column text as an ord, and hyperlinks the workbench shell to it. Popup menus are built
 * by NavMenuUtil from the selection subject. The generic popup entry casts the subject to
 * BqlTableSubject, so the table's selection must produce that type.
 */
package javax.baja.workbench.bql.table;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableSubject;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.nav.menu.NavMenuUtil;

/**
 * BqlTableController builds nav popup menus for the
 * selection and hyperlinks to the row's nav ord when
 * a cell is double clicked.
 *
 */
public class BqlTableController
  extends TableController
{ 
  
  @Override
  protected void cellDoubleClicked(BMouseEvent event, int row, int col)
  {
    super.cellDoubleClicked(event, row, col);
    
    BqlTableModel model = ((BBqlTable)getTable()).getBqlModel();
    BqlTableColumn.Nav navColumn = model.getNavColumn();

    // Without a nav column the model has nothing to link to, so only the default double-click
    // handling runs.
    if (navColumn == null) return;
    
    BOrd ord = BOrd.make(((BString)navColumn.getValueAt(row)).getString());
    BWidgetShell shell = getTable().getShell();
    
    // The hyperlink goes only through a workbench shell. In any other shell the double click does
    // nothing more.
    if (ord != null && shell instanceof BWbShell)
      ((BWbShell)shell).hyperlink(new HyperlinkInfo(ord, event));
  }

/////////////////////////////////////////////////////////////////
// NavMenu
////////////////////////////////////////////////////////////////

  protected final BMenu makePopup(TableSubject subject)
  {
    return makePopup((BqlTableSubject)subject);
  }

  protected BMenu makePopup(BqlTableSubject s)
  {
    return NavMenuUtil.makeMenu(getTable(), s);
  }

  /**
   * This form is final and always throws IllegalStateException, so popups can only be built from a
   * table subject.
   */
  protected final void makePopup(BWidget t, BObject o)
  { 
    // should not be called - should not override
    throw new IllegalStateException();
  }
  

}
