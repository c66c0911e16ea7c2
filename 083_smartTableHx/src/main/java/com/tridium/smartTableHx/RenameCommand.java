/*
 * Renames the component targeted by the op through a two-pass dialog flow. The first handle call,
 * which is not a submit, opens a dialog holding a string editor prefilled with the current name;
 * outside smart table views it also stores whether the page has unsaved edits in the form value
 * renameNeedsSave. On submit, the view is saved first if needed, then save applies the new name
 * and completeRename redirects the browser to the component. A component whose property is frozen
 * cannot be renamed as a slot, so its new name goes into the parent's displayNames map instead.
 */
package com.tridium.smartTableHx;

import com.tridium.hx.fieldeditors.BHxStringFE;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.smartTableHx.tab.Tab;

import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.util.BNameMap;
import javax.baja.util.Lexicon;

/**
 Rename a Component
 */
public class RenameCommand
  extends SmartCommand
{
  public RenameCommand(BHxView view)
  {
    this(view, smartTableHxLex);
  }

  public RenameCommand(BHxView view, Lexicon lex)
  {
    super(view, lex);

  }

  public String getName(HxOp op) { return "rename"; }
  public BCommandEnablePolicy getEnablePolicy() { return BCommandEnablePolicy.always; }

  public void handle(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    if(!dlg.isSubmit(op))
    {
      if (!(getView() instanceof BHxSmartTableView))
      {
        // The client expression save.isModified() supplies this value when the dialog submits.
        setFormValue("renameNeedsSave", "save.isModified()", false, op);

      }

      dlg.open(op);

      return;
    }


    String needsSave = op.getFormValue("renameNeedsSave");

    if(needsSave != null && needsSave.equals("true"))
    {
      // Clears the client's modified flag. If the server save then fails, an error dialog opens
      // and the rename is abandoned.
      out.w("save.saved();");

      try
      {
        getView().save(op);
      }
      catch (Exception e)
      {
        new ErrorDialog("Cannot Rename because Cannot Save", this, e).open(op);

        return;
      }
    }

    // When the name is unchanged, save returns op.get() unmodified, so the redirect still runs.
    BComponent change = (BComponent)save(op);

    completeRename(change, op);
  }

  public void completeRename(BComponent component, HxOp op)
    throws Exception
  {
    // The ord is built after the rename, so the slot path already carries the new slot name.
    BOrd ord = BOrd.make("station:|" + component.getSlotPathOrd());

    redirect(op, op.toUri(ord));
  }

  public BComponent getComponent(HxOp op)
  {
    return (BComponent)op.get();
  }

  /**
   * Hook for subclasses. It is called only after a real slot rename, with the escaped name, and
   * not for frozen display-name changes.
   */
  @SuppressWarnings({"UnusedDeclaration"})
  public void renamed(String oldName, String newName, BComponent component, HxOp op)
  {

  }

  public BObject save(HxOp op)
    throws Exception
  {
    BComponent component = getComponent(op);
    String oldName = component.getName();
    String newName = getTab(op).save().toString();
    // Escaping turns free text into a legal slot name, while the unchanged-name check compares the
    // raw text with the display name.
    String slotName = SlotPath.escape(newName);

    if (component.getDisplayName(op).equals(newName))
    {
      return op.get();
    }

    // Frozen slots keep their name. The map entry is keyed by the current slot name: the
    // displayNames property is added if absent, or else replaced by a map built from the old one.
    if (component.getPropertyInParent().isFrozen())
    {
      BComponent parent = component.getParent().asComponent();
      String prop = "displayNames";
      BNameMap map = (BNameMap)parent.get(prop);

      if (map == null)
      {
        parent.add(prop, BNameMap.make(BNameMap.DEFAULT, component.getName(), newName));
      }
      else
      {
        parent.set(prop, BNameMap.make(map, component.getName(), newName));
      }
    }
    else
    {
      component.getParent().asComponent().rename(component.getPropertyInParent(), slotName, op);

      renamed(oldName, slotName, component, op);
    }

    return component;
  }

  public boolean process(HxOp op)
    throws Exception
  {
    if (!matchesScope(op)) { return false; }
    if (super.process(op)) return true;

    return getTab(op).process();
  }

  public Tab getTab(HxOp op)
  {
    BHxStringFE valueFE;
    BComponent component = getComponent(op);
    valueFE = BHxStringFE.INSTANCE;
    // The editor shows the unescaped slot name, or, for frozen slots, the display name, so its
    // text matches what save compares against.
    String oldName = SlotPath.unescape(component.getName());

    if (component.getPropertyInParent().isFrozen())
    {
      oldName = component.getDisplayName(op);
    }

    // The child op scopes the editor under "rename", and the onload step selects its text so
    // typing replaces it.
    HxOp opChild = op.make("rename", BString.make(oldName), null);

    Tab t = new Tab(valueFE, "", opChild);

    op.addOnload("$('" + opChild.scope("value") + "').select();");

    return t;
  }

  /**
   * Built at field initialization, so getDisplayName runs with a null op.
   */
  protected RenameCommandDialog dlg = new RenameCommandDialog(this, getDisplayName(null));

  protected class RenameCommandDialog
    extends DynamicDialog
  {
    RenameCommandDialog(Command cmd, String title)
    {
      super(title, cmd);
    }

    protected void writeContent(HxOp op)
      throws Exception
    {
      getTab(op).write();
    }
  }
}
