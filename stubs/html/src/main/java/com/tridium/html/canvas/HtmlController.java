// Stands in for a part this project does not ship: the HTML canvas of the module "html".
package com.tridium.html.canvas;

import javax.baja.naming.BOrd;
import javax.baja.workbench.BWbShell;

/**
 * HtmlController follows the links of an HTML canvas in a workbench
 * shell: an href is an ord, taken relative to the base ord; one that is
 * only a fragment ("#name") stays on the base.
 */
public class HtmlController
{
  public HtmlController(BWbShell shell, BOrd baseOrd)
  {
    this.shell = shell;
    this.baseOrd = baseOrd;
  }

  public void hyperlink(String href)
  {
    if (shell == null) return;
    if (href.startsWith("#")) { if (baseOrd != null) shell.hyperlink(baseOrd); return; }
    BOrd ord = BOrd.make(href);
    if (baseOrd != null) ord = BOrd.make(baseOrd, ord).normalize();
    shell.hyperlink(ord);
  }

  private final BWbShell shell;
  private final BOrd baseOrd;
}
