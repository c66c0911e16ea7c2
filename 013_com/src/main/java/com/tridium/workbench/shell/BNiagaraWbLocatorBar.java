package com.tridium.workbench.shell;

import com.tridium.workbench.pathbar.BPathBar;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.workbench.BWbLocatorBar;

/**
 * BNiagaraWbLocatorBar shows the path bar of the active ord; "Open Ord"
 * swaps it for a text field holding the active ord, where the user
 * types an ord: enter hyperlinks to it, escape goes back to the path
 * bar.  Text which is not an ord is reported in the status bar and
 * stays in the field.
 */
public class BNiagaraWbLocatorBar
  extends BWbLocatorBar
{
  public static final Action go = newAction(0, null);
  public void go() { invoke(go, null, null); }

  public static final Action cancel = newAction(0, null);
  public void cancel() { invoke(cancel, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraWbLocatorBar.class);

  /**
   * A locator bar always needs its shell, so the no-argument constructor always throws.
   */
  public BNiagaraWbLocatorBar() { throw new IllegalStateException(); }

  public BNiagaraWbLocatorBar(BNiagaraWbShell shell)
  {
    this.shell = shell;
    this.pathBar = new BPathBar(shell);
    this.field = new BTextField("", 60);
    // Enter in the field fires go, and escape fires cancel.
    linkTo(null, field, BTextField.actionPerformed, go);
    linkTo(null, field, BTextField.cancelled, cancel);
    setCenter(pathBar);
  }

  /**
   * A locator bar whose path bar keeps to the nav file's nodes or not and shows the view menu or
   * not.
   */
  public BNiagaraWbLocatorBar(BNiagaraWbShell shell, boolean restrictToNavFile, boolean showViewMenu)
  {
    this(shell);
    pathBar.setRestrictToNavFile(restrictToNavFile);
    pathBar.setShowViewMenu(showViewMenu);
  }

  public BPathBar getPathBar() { return pathBar; }

  public BTextField getField() { return field; }

  public boolean isEditing() { return getCenter() == field; }

  /**
   * Swap the path bar for the text field, filled with the active ord.
   */
  public void edit()
  {
    BOrd ord = shell.getActiveOrd();
    field.setText(ord == null ? "" : ord.toString());
    setCenter(field);
    relayout();
    field.requestFocus();
  }

  /** Hyperlink to the ord typed in the field. */
  public void doGo()
  {
    String text = field.getText().trim();
    // Blank or all-whitespace text acts like escape.
    if (text.length() == 0) { doCancel(); return; }
    BOrd ord;
    try
    {
      ord = BOrd.make(text);
      // Parsing here catches a syntax error now, so it is reported and the text stays in the field
      // to be corrected.
      ord.parse();
    }
    catch(Exception e)
    {
      shell.showStatus("Invalid ord \"" + text + "\": " + e.getMessage());
      return;
    }
    // Leave edit mode before hyperlinking, so the path bar is back in place when the new ord
    // loads.
    doCancel();
    shell.hyperlink(ord);
  }

  public void doCancel()
  {
    // This does nothing when the path bar is already shown.
    if (!isEditing()) return;
    setCenter(pathBar);
    relayout();
  }

  public void activeViewChanged()
  {
    BViewTab tab = shell.tab();
    if (tab != null) pathBar.update(tab);
    // While editing, the path bar is updated but is only laid out again when doCancel shows it.
    if (!isEditing()) relayout();
  }

  final BNiagaraWbShell shell;
  final BPathBar pathBar;
  final BTextField field;
}
