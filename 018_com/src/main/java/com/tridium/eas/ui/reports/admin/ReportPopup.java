/*
 * Context menu for a report node with Go and Delete items. arm must be called with the clicked
 * node before the menu fires a command, because processCommand acts on that stored node.
 */
package com.tridium.eas.ui.reports.admin;

import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.widgets.EasPopupMenu;

import javax.baja.util.Lexicon;
import javax.swing.JMenuItem;

/**
  * The popup menu for reports in the ReportTree.
  */
public class ReportPopup extends EasPopupMenu
{
  private static final int GO = 0;
  private static final int DELETE = 1;

  private ReportAdmin admin;
  private ReportTreeModel model;
  private ReportNode target;

  private JMenuItem deleteItem;

  public ReportPopup(ReportAdmin a, ReportTreeModel m)
  {
    admin = a;
    model = m;

    Lexicon lex = BEasApplet.lex;

    add(new EasPopupMenuItem(lex.getText("go"), GO, null));
    deleteItem = new EasPopupMenuItem(lex.getText("delete"), DELETE, null);
    add(deleteItem);
  }

  public void arm(ReportNode t)
  {
    target = t;
    
    // Delete is enabled for private reports, and for public ones only when the session has admin
    // write.
    deleteItem.setEnabled(!t.isPublic() || admin.getSession().hasAdminWrite());
  }

  protected void processCommand(int cmd, Object arg)
  {
    if (cmd == GO)
    {
      // The admin serves as the navigation manager.
      target.go(admin);
      return;
    }
    
    // Any command other than GO is treated as delete, and the node leaves the tree only when
    // deleteReport returns true.
    if (admin.deleteReport(target.getId(), target.getName(), target.isPublic(), true))
      model.remove(target);
  }
}
