/*
 * Collects unsaved work and lets the user choose which items to save: modified view tabs in the
 * workbench shells and in the dialogs they own, plus modified, writable sub space files. Each
 * static entry point builds a list of Saveable wrappers and returns NONE at once if the list is
 * empty. Otherwise it opens the dialog and reports OK or CANCEL from the ok flag. The ok() handler
 * saves the checked items in list order and sets that flag only when every save succeeds. Save
 * None clears every check and then runs the same handler, so it closes with OK without saving
 * anything.
 */
package com.tridium.workbench.shell;

import java.util.ArrayList;

import javax.baja.file.BSubSpaceFile;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.commands.ReflectCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;

/**
 * BSaveAllDialog is used to initiate saving of
 * multiple views and/or sub space files.
 */
public class BSaveAllDialog
  extends BDialog
{
  public Type getType() { return TYPE; }

  /**
   * Return codes of the saveAll and saveTabs methods: NONE means nothing needed saving and no
   * dialog was shown.
   */
  public static final int NONE   = 0;
  public static final int OK     = 1;
  public static final int CANCEL = 2;

  public static int saveAll(BWidget owner, String title)
  {
    // A null base disables filtering, because isPrefixMatch treats a null base as matching every
    // ord.
    return saveAll(owner, title, (BOrd)null);
  }

  public static int saveAll(BWidget owner, String title, BOrd base)
  {
    ArrayList list = new ArrayList();
    accShells(list, base);
    accBogs(list, base);

    Saveable[] saves = (Saveable[])list.toArray(new Saveable[list.size()]);
    if (saves.length == 0) return NONE;
    BSaveAllDialog dialog = new BSaveAllDialog(owner, title, saves);
    dialog.setBoundsCenteredOnOwner();
    dialog.open();
    // ok stays false unless ok() completed, so closing the window or pressing cancel both yield
    // CANCEL.
    return dialog.ok ? OK : CANCEL;
  }

  public static int saveAll(BWidget owner, String title, BOrd[] bases)
  {
    ArrayList list = new ArrayList();
    // Each base is scanned separately, so an item that matches several bases is added once per
    // matching base.
    for(int i=0; i<bases.length; ++i)
    {
      accShells(list, bases[i]);
      accBogs(list, bases[i]);
    }

    Saveable[] saves = (Saveable[])list.toArray(new Saveable[list.size()]);
    if (saves.length == 0) return NONE;
    BSaveAllDialog dialog = new BSaveAllDialog(owner, title, saves);
    dialog.setBoundsCenteredOnOwner();
    dialog.open();
    return dialog.ok ? OK : CANCEL;
  }

  public static int saveTabs(BNiagaraWbShell shell, String title)
  {
    ArrayList list = new ArrayList();
    // Only this shell and the dialogs it owns are scanned, with no ord filter, and sub space files
    // are left out.
    accTabs(list, shell, null);

    Saveable[] saves = (Saveable[])list.toArray(new Saveable[list.size()]);
    if (saves.length == 0) return NONE;
    BSaveAllDialog dialog = new BSaveAllDialog(shell, title, saves);
    dialog.setBoundsCenteredOnOwner();
    dialog.open();
    return dialog.ok ? OK : CANCEL;
  }

////////////////////////////////////////////////////////////////
// Acc
////////////////////////////////////////////////////////////////

  static void accShells(ArrayList list, BOrd base)
  {
    BWidgetShell[] shells = BWidget.getApplication().getShells();
    for(int i=0; i<shells.length; ++i)
    {
      // Dialog shells are skipped here because accTabs reaches them through their owning shell.
      if (shells[i] instanceof BNiagaraWbShell && !(shells[i] instanceof BNiagaraWbDialog))
        accTabs(list, (BNiagaraWbShell)shells[i], base);
    }
  }

  static void accTabs(ArrayList list, BNiagaraWbShell shell, BOrd base)
  {
    BViewTab[] tabs = shell.pane.views.getModifiedTabs();
    for(int i=0; i<tabs.length; ++i)
    {
      BOrd ord = tabs[i].ord;
      if (isPrefixMatch(base, ord))
        list.add(new TabSaveable(tabs[i]));
    }

    BNiagaraWbDialog[] wbds = BNiagaraWbDialog.getDialogsForOwner(shell);
    for (int j=0; j<wbds.length; j++)
    {
      // Tabs in owned dialogs are added whatever the base, since the call passes a null base.
      accTabs(list, wbds[j], null);
    }
  }

  static void accBogs(ArrayList list, BOrd base)
  {
    BSubSpaceFile[] files = BSubSpaceFile.listOpen();
    for(int i=0; i<files.length; ++i)
    {
      BSubSpaceFile f = files[i];
      // Read-only files are left out even when modified, because they could not be written back.
      if(f.isModified() && !f.isReadonly() && isPrefixMatch(base, f.getAbsoluteOrd()))
        list.add(new SubSpaceSaveable(files[i]));
    }
  }

  static boolean isPrefixMatch(BOrd base, BOrd ord)
  {
    // A missing base or a missing ord counts as a match, so such items are never filtered out.
    if (base==null || ord==null) return true;

    String a = TextUtil.toLowerCase(base.toString());

    // a base ending in a fox scheme must be followed
    // by a pipe in the ord to count as a match

    if (a.endsWith("fox:") || a.endsWith("foxs:")) {
      a = a + "|";
    }
    
    String b = TextUtil.toLowerCase(ord.toString());
    // The comparison ignores case. For example, the base "ip:host|fox:" becomes "ip:host|fox:|".
    // It then matches "ip:host|fox:|station:|slot:/a" but not the bare "ip:host|fox:".
    return b.startsWith(a);
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BSaveAllDialog()
  {
    // Only the constructor that takes saves builds a usable dialog.
    throw new IllegalStateException();
  }

  public BSaveAllDialog(BWidget owner, String title, Saveable[] saves)
  {
    super(owner, title, true);

    list = new BCheckList();
    for (int i = 0; i < saves.length; i++) list.addItem(saves[i]);
    // Every item starts checked, so confirming straight away saves everything listed.
    list.getSelection().selectAll();

    BGridPane buttons = new BGridPane(3);
    buttons.setColumnAlign(BHalign.fill);
    buttons.setUniformColumnWidth(true);
    // ReflectCommand refers to this dialog's ok() and cancel() methods by name, so renaming either
    // method breaks its button.
    buttons.add(null, new BButton(new ReflectCommand(this, lex.getText("saveChecked"), "ok")));
    buttons.add(null, new BButton(new SaveNoneCommand(this, this, lex.getText("saveNone"))));
    buttons.add(null, new BButton(new ReflectCommand(this, lex.getText("dialog.cancel"), "cancel")));

    BEdgePane p = new BEdgePane();
    p.setCenter(new BBorderPane(new BBorderPane(list, BBorder.inset, BInsets.make(0.0, 0.0, 0.0, 0.0))));
    p.setBottom(new BBorderPane(buttons));
    setContent(p);
  }

  /**
   * Compute the dialog's preferred size.
   */
  public void computePreferredSize()
  {
    // The size is fixed at 500 by 160 whatever the number of items; the list pane holds any
    // overflow.
    setPreferredSize(500, 160);
  }

////////////////////////////////////////////////////////////////
// Save
////////////////////////////////////////////////////////////////


  public void ok()
  {
    Object[] checked = list.getSelectedItems();
    for(int i=0; i<checked.length; ++i)
    {
      Saveable s = (Saveable)checked[i];
      try
      {
        // Items that save successfully continue the loop. A false result stops the loop without an
        // error message and leaves the dialog open with ok still false.
        if (s.save()) continue;
      }
      catch(Exception e)
      {
        // On an exception, items saved earlier in the loop stay saved. The error is shown and the
        // dialog remains open so the user can retry or cancel.
        BDialog.error(this, "Cannot save: " + s.toString(), e);
        return;
      }
      return;
    }
    // This is reached only when every checked item saved, including when none were checked.
    ok = true;
    getOwner().repaint();
    close();
  }

  public void cancel()
  {
    close();
  }

  public void windowClosing(BWindowEvent event)
  {
    // Closing the window counts as cancel, leaving ok false.
    cancel();
  }

////////////////////////////////////////////////////////////////
// SubSpaceSaveable
////////////////////////////////////////////////////////////////

  public static class SubSpaceSaveable
    implements Saveable
  {
    public SubSpaceSaveable(BSubSpaceFile file)
    {
      this.file   = file;
      // The label is captured once, so it does not follow later changes to the file's ord.
      this.string = String.valueOf(file.getAbsoluteOrd());
    }

    public String toString()
    {
      return string;
    }

    public boolean save()
      throws Exception
    {
      file.save();
      // A file save signals failure only by throwing; otherwise it always reports success.
      return true;
    }

    BSubSpaceFile file;
    String string;
  }

////////////////////////////////////////////////////////////////
// TabSaveable
////////////////////////////////////////////////////////////////

  public static class TabSaveable
    implements Saveable
  {
    public TabSaveable(BViewTab tab)
    {
      this.tab  = tab;
      this.string = String.valueOf(tab.ord);
    }

    public String toString()
    {
      return string;
    }

    public boolean save()
    {
      tab.shell.save(tab.view);
      // Success is judged by whether the view is still modified after the shell's save, which lets
      // a save that did not go through keep the dialog open.
      return !tab.view.isModified();
    }

    BViewTab tab;
    String string;
  }

////////////////////////////////////////////////////////////////
// Saveable
////////////////////////////////////////////////////////////////

  public interface Saveable
  {
    public String toString();
    /**
     * Returns true when the item is saved. False or an exception makes ok() stop and keep the
     * dialog open.
     */
    public boolean save() throws Exception;
  }

////////////////////////////////////////////////////////////////
// SaveNoneCommand
////////////////////////////////////////////////////////////////

  static class SaveNoneCommand extends Command
  {

    public SaveNoneCommand(BSaveAllDialog dialog, BSaveAllDialog dlg, String message)
    {
      super(dlg, message);
      this.dialog = dialog;
      this.dlg = dlg;
    }

    private final BSaveAllDialog dialog;
    private BSaveAllDialog dlg;

    public CommandArtifact doInvoke()
    {
      // Clearing every check before running ok() makes it skip the loop, set ok and close. The
      // caller therefore sees OK although nothing was saved.
      dlg.list.getSelection().deselectAll();
      ReflectCommand cmd = new ReflectCommand(dlg, "", "ok");
      cmd.invoke();
      return null;
    }
  }
   
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  UiLexicon lex = UiLexicon.bajaui();
  /**
   * Holds the Saveable items; its checked set decides what ok() saves.
   */
  BCheckList list;
  /**
   * Read by the static entry points once open returns, to choose between OK and CANCEL.
   */
  boolean ok;

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSaveAllDialog.class);

}
