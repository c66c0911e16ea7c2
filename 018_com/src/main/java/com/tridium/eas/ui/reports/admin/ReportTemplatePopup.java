/*
 * Context menu for a template node with a single Go item; it opens the node last passed to arm,
 * using the admin as navigation manager, so arm must run before a command fires.
 */
package com.tridium.eas.ui.reports.admin;

import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.widgets.EasPopupMenu;

import javax.baja.util.Lexicon;

/**
  * The popup menu for report templates in the ReportTree.
  */
public class ReportTemplatePopup extends EasPopupMenu
{
  private static final int GO = 0;

  private ReportAdmin admin;
  private ReportTemplateNode target;

  public ReportTemplatePopup(ReportAdmin a)
  {
    admin = a;
    Lexicon lex = BEasApplet.lex;

    add(new EasPopupMenuItem(lex.getText("go"), GO, null));
  }

  public void arm(ReportTemplateNode t)
  {
    target = t;
  }

  protected void processCommand(int cmd, Object arg)
  {
    // Commands other than GO are ignored.
    if (cmd == GO)
      target.go(admin);
  }
}
