/*
 * Builds the right-click menu for a component, or for a component space through its root
 * component, in the workbench navigation. doMakeMenu leases the component and adds Views and
 * Actions submenus. It then adds either only Find (tool spaces), only Copy (readonly with the
 * shared disable flag set), or the full set of editing, link, naming, reorder, composite and
 * export commands. Each add helper builds one command, files it under a key constant, and turns it
 * off through isReadonly, isFrozen, isRoot and the transfer widget's own checks; clipboard
 * commands are left out entirely unless the widget is a BTransferWidget. The New submenu mirrors a
 * template component tree loaded through an ord, and each of its entries inserts a copy of its
 * template under the target component.
 */
package com.tridium.workbench.nav;

import com.tridium.util.PxUtil;
import com.tridium.workbench.commands.LinkFromCommand;
import com.tridium.workbench.commands.LinkMarkCommand;
import com.tridium.workbench.commands.LinkToCommand;
import com.tridium.workbench.commands.PasteSpecialCommand;
import com.tridium.workbench.file.BExportDialog;
import com.tridium.workbench.transfer.TransferUtil;
import com.tridium.workbench.util.BComponentFinder;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.file.BExporter;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.BPermissions;
import javax.baja.space.BComponentSpace;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BSubMenuItem;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.commands.CopyCommand;
import javax.baja.ui.commands.CutCommand;
import javax.baja.ui.commands.DeleteCommand;
import javax.baja.ui.commands.DuplicateCommand;
import javax.baja.ui.commands.PasteCommand;
import javax.baja.ui.commands.RenameCommand;
import javax.baja.ui.commands.SetDisplayNameCommand;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFolder;
import javax.baja.util.Lexicon;
import javax.baja.util.BWsAnnotation;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.commands.ComponentCompositeCommand;
import javax.baja.workbench.commands.ComponentRenameCommand;
import javax.baja.workbench.commands.ComponentReorderCommand;
import javax.baja.workbench.nav.menu.BNavMenuAgent;
import javax.baja.workbench.nav.menu.NavMenuUtil;

/**
 * BComponentMenuAgent is the menu agent for components.
 * <p>
 * It makes the menu for components.
 *
 */
public class BComponentMenuAgent
  extends BNavMenuAgent
{
  ///////////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////////

  public static final BComponentMenuAgent INSTANCE = new BComponentMenuAgent();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentMenuAgent.class);

  /** The lexicon of the module of this agent's type (a subclass's own module). */
  public Lexicon getLexicon() { return getType().getModule().getLexicon(); }

  ///////////////////////////////////////////////////////////////////////////
  // Commands
  ///////////////////////////////////////////////////////////////////////////

  public static final String VIEWS                = "views";
  /**
   * These keys, together with VIEWS above, identify the entries that doMakeMenu puts on the menu;
   * separators and the entries inside the New submenu are added with a null key instead.
   */
  public static final String ACTIONS              = "actions";
  public static final String NEW                  = "new";
  public static final String CUT                  = "cut";
  public static final String COPY                 = "copy";
  public static final String PASTE                = "paste";
  public static final String PASTE_SPECIAL        = "pasteSpecial";
  public static final String DELETE               = "delete";
  public static final String DUPLICATE            = "duplicate";
  public static final String LINK_MARK            = "linkMark";
  public static final String LINK_TO              = "linkTo";
  public static final String LINK_FROM            = "linkFrom";

  public static final String SET_DISPLAY_NAME     = "setDisplayName";
  public static final String RENAME               = "rename";
  public static final String REORDER              = "reorder";
  public static final String COMPOSITE            = "composite";
  public static final String FIND                 = "find";
  public static final String EXPORT               = "export";

  ///////////////////////////////////////////////////////////////////////////
  // Operations
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Make a menu given the specified widget and object.
   * Commands on the menu operate on the object.  They
   * use the widget for the nearest owner/shell and for
   * feedback confirmation.
   */
  protected BMenu doMakeMenu(BWidget parent, BObject obj, Context context)
  {
    // a space is represented by its root component
    BComponent comp = (obj instanceof BComponentSpace)
      ? ((BComponentSpace)obj).getRootComponent()
      : (BComponent)obj;

    // build menu
    BMenu menu = new BMenu();

    // determine context
    BComponentSpace space = comp.getComponentSpace();

    // Components that live in a BToolSpace get only the Find command, with no editing at all.
    boolean tool = space instanceof BToolSpace;

    // lease component
    comp.lease();

    // views and actions
    BMenu views = NavMenuUtil.makeViewsMenu(parent, comp);
    // Both submenus are built by NavMenuUtil from the leased component, with the parent widget as
    // the owner for their commands.
    menu.add(VIEWS, new BSubMenuItem(views));
    BMenu actions = NavMenuUtil.makeActionsMenu(parent, comp);
    menu.add(ACTIONS, new BSubMenuItem(actions));

    menu.add(null, new BSeparator());

    // simple editing commands
    {
      // A component counts as readonly here if its permissions, read with a null context, lack
      // adminWrite. Example: adminWrite granted but space.isSpaceReadonly() true still gives
      // readonly true; a null space skips the second test.
      boolean readonly = !comp.getPermissions(null).has(BPermissions.adminWrite);
      if (!readonly && space != null) readonly = space.isSpaceReadonly();

      if (tool)
      {
        addFind(menu, parent, comp);
      }
      else
      {
        // Readonly alone is not enough: disable must also be set for the Copy-only menu, so with
        // disable false a readonly component gets the full menu. The per-command isReadonly test
        // below uses isComponentReadonly, which is a separate check from this one.
        if (readonly && disable)
        {
          addCopy(menu, parent, comp);
        }
        else
        {
          // addNewMenu may add nothing at all, and in that case it adds no separator either.
          addNewMenu(menu, parent, comp);
          addCut(menu, parent, comp);
          addCopy(menu, parent, comp);
          addPaste(menu, parent, comp);
          addPasteSpecial(menu, parent, comp);
          addDuplicate(menu, parent, comp);
          addDelete(menu, parent, comp);
          menu.add(null, new BSeparator());
          addFind(menu, parent, comp);
          menu.add(null, new BSeparator());

          // link commands
          addLinkMark(menu, parent, comp);
          addLinkFrom(menu, parent, comp);
          addLinkTo(menu, parent, comp);
          menu.add(null, new BSeparator());

          // more commands
          addRename(menu, parent, comp);
          addSetDisplayName(menu, parent, comp);
          addReorder(menu, parent, comp);
          addComposite(menu, parent, comp);
          menu.add(null, new BSeparator());

          // export
          addExport(menu, parent, comp);
        }
      }
    }

    // done
    return menu;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Commands
  ///////////////////////////////////////////////////////////////////////////

  private void addNewMenu(BMenu menu, BWidget parent, BComponent comp)
  {
    // Unlike the other commands, New is left off the menu rather than shown disabled.
    if (isReadonly(comp)) return;

    // A null annotation means the new components get none; makeNewMenu returns null when the type
    // is excluded or the template tree cannot be loaded.
    BMenu newMenu = makeNewMenu(parent, comp, null);
    if (newMenu == null) return;

    menu.add(NEW, new BSubMenuItem(newMenu));
    menu.add(null, new BSeparator());
  }

  private void addCut(BMenu menu, BWidget parent, BComponent comp)
  {
    // Clipboard commands act through the transfer widget, so for any other widget Cut is left off
    // the menu.
    if (!(parent instanceof BTransferWidget)) return;
    
    CutCommand cmd = new CutCommand((BTransferWidget)parent);

    // modify enablement
    if (isFrozen(comp))   cmd.setEnabled(false);
    // Checks only ever set enablement to false, so a command stays enabled only if it passes every
    // check. Example: a frozen slot disables Cut even when the widget would allow it.
    if (isReadonly(comp)) cmd.setEnabled(false);

    // final check
    if (!((BTransferWidget)parent).isCutEnabled()) cmd.setEnabled(false);

    menu.add(CUT, cmd);
  }
  
  /**
   * Copy has no readonly or frozen test because copying does not change the component; that is why
   * it alone forms the readonly menu.
   */
  private void addCopy(BMenu menu, BWidget parent, BComponent comp)
  {
    if (!(parent instanceof BTransferWidget)) return;
    
    CopyCommand cmd = new CopyCommand((BTransferWidget)parent);

    // final check
    if (!((BTransferWidget)parent).isCopyEnabled()) cmd.setEnabled(false);

    menu.add(COPY, cmd);
  }
  
  private void addPaste(BMenu menu, BWidget parent, BComponent comp)
  {
    if (!(parent instanceof BTransferWidget)) return;
    
    PasteCommand cmd = new PasteCommand((BTransferWidget)parent);

    // modify enablement
    if (isReadonly(comp)) cmd.setEnabled(false);

    // final check
    if (!((BTransferWidget)parent).isPasteEnabled()) cmd.setEnabled(false);

    menu.add(PASTE, cmd);
  }

  private void addPasteSpecial(BMenu menu, BWidget parent, BComponent comp)
  {
    if (!(parent instanceof BTransferWidget)) return;

    // Unlike plain Paste, PasteSpecialCommand is also given the target component.
    PasteSpecialCommand cmd = new PasteSpecialCommand((BTransferWidget)parent, comp);

    // modify enablement
    if (isReadonly(comp)) cmd.setEnabled(false);

    // final check
    if (!((BTransferWidget)parent).isPasteEnabled()) cmd.setEnabled(false);

    menu.add(PASTE_SPECIAL, cmd);
  }

  private void addDuplicate(BMenu menu, BWidget parent, BComponent comp)
  {
    if (!(parent instanceof BTransferWidget)) return;

    DuplicateCommand cmd = new DuplicateCommand((BTransferWidget)parent);

    // modify enablement
    if (isReadonly(comp)) cmd.setEnabled(false);
    // A component with no parent is the root, so Duplicate is disabled for it whatever the disable
    // flag says.
    if (isRoot(comp))     cmd.setEnabled(false);

    // final check
    if (!((BTransferWidget)parent).isDuplicateEnabled()) cmd.setEnabled(false);

    menu.add(DUPLICATE, cmd);
  }

  private void addDelete(BMenu menu, BWidget parent, BComponent comp)
  {
    if (!(parent instanceof BTransferWidget)) return;

    DeleteCommand cmd = new DeleteCommand((BTransferWidget)parent);

    // modify enablement
    if (isFrozen(comp))   cmd.setEnabled(false);
    if (isReadonly(comp)) cmd.setEnabled(false);

    // final check
    if (!((BTransferWidget)parent).isDeleteEnabled()) cmd.setEnabled(false);

    menu.add(DELETE, cmd);
  }
  
  private void addLinkMark(BMenu menu, BWidget parent, BComponent comp)
  {
    // Link mark and link from are always enabled here; only link to checks readonly.
    menu.add(LINK_MARK, new LinkMarkCommand(parent, comp));
  }

  private void addLinkFrom(BMenu menu, BWidget parent, BComponent comp)
  {
    menu.add(LINK_FROM, new LinkFromCommand(parent, comp));
  }
  
  private void addLinkTo(BMenu menu, BWidget parent, BComponent comp)
  {
    LinkToCommand cmd = new LinkToCommand(parent, comp);

    // modify enablement
    if (isReadonly(comp)) cmd.setEnabled(false);

    menu.add(LINK_TO, cmd);
  }
  
  private void addRename(BMenu menu, BWidget parent, BComponent comp)
  {
    Command cmd;
    // Other widgets fall back to a rename command bound directly to the component.
    if (parent instanceof BTransferWidget)
      cmd = new RenameCommand((BTransferWidget)parent);
    else
      cmd = new ComponentRenameCommand(parent, comp);

    // modify enablement
    if (isFrozen(comp))   cmd.setEnabled(false);
    // A root component has no parent property, so isFrozen reports true and Rename is always
    // disabled for it.
    if (isReadonly(comp)) cmd.setEnabled(false);

    menu.add(RENAME, cmd);
  }

  private void addSetDisplayName(BMenu menu, BWidget parent, BComponent comp)
  {
    Command cmd = new SetDisplayNameCommand(parent, comp);

    // modify enablement
    if (isReadonly(comp)) cmd.setEnabled(false);

    menu.add(SET_DISPLAY_NAME, cmd);
  }

  private void addReorder(BMenu menu, BWidget parent, BComponent comp)
  {
    ComponentReorderCommand cmd = new ComponentReorderCommand(parent, comp);

    // modify enablement
    if (isReadonly(comp)) cmd.setEnabled(false);

    menu.add(REORDER, cmd);
  }

  private void addComposite(BMenu menu, BWidget parent, BComponent comp)
  {
    ComponentCompositeCommand cmd = new ComponentCompositeCommand(parent, comp);

    // modify enablement
    if (isReadonly(comp)) cmd.setEnabled(false);

    menu.add(COMPOSITE, cmd);
  }

  private void addFind(BMenu menu, BWidget parent, BComponent comp)
  {
    menu.add(FIND, new FindCommand(this, parent, comp));
  }

  /**
   * Its label comes from the findComponent key in the bajaui lexicon. Invoking it casts the shell
   * to BWbShell, so it needs to run inside a workbench shell.
   */
  public static class FindCommand
    extends Command
  {
    public FindCommand(BComponentMenuAgent agent, BWidget parent, BComponent base)
    {
      super(parent, UiLexicon.bajaui, "findComponent");
      this.agent = agent;
      this.base = base;
    }

    public CommandArtifact doInvoke()
    {
      // The finder opens rooted at the base component and uses this command's label; no command
      // artifact is returned.
      BComponentFinder.open((BWbShell)getShell(), getLabel(), base);
      return null;
    }

    BComponent base;
    private final BComponentMenuAgent agent;
  }

  private void addExport(BMenu menu, BWidget parent, BComponent comp)
  {
    // export is only enabled if there are exporters other than px agents
    AgentFilter filter = AgentFilter.is(BExporter.TYPE);
    // Only agents of the exporter type are counted.
    AgentList list = comp.getAgents().filter(filter);
    int count = list.size();

    // Px agents are subtracted from the count. Example: three exporters, one of them a PxAgent,
    // gives count 2 and Export is enabled; a lone PxAgent gives 0 and Export is disabled.
    for(int i=0; i<list.size(); ++i)
    {
      // px agents are not counted as exporters here
      if (list.get(i) instanceof PxUtil.PxAgent) count--;
    }

    ExportCommand cmd = new ExportCommand(this, parent, comp);
    cmd.setEnabled(count>0);
    
    menu.add(EXPORT, cmd);
  }

  public static class ExportCommand
    extends Command
  {
    public ExportCommand(BComponentMenuAgent agent, BWidget parent, BComponent target)
    {
      super(parent, UiLexicon.bajaui, "commands.export");
      this.agent = agent;
      this.target = target;
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // lease the target for the duration of the command
        target.lease(1);

        // The dialog is handed the target's absolute ord and the owner widget; the component
        // object itself is not passed.
        BExportDialog.invoke(getOwner(), target.getAbsoluteOrd(), false);
      }
      catch (Exception e)
      {
      }
      return null;
    }

    BComponent target;
    private final BComponentMenuAgent agent;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Helpers
  ///////////////////////////////////////////////////////////////////////////

  private boolean isReadonly(BComponent c)
  {
    // Both conditions must hold, so when disable is false no command is ever disabled for being
    // readonly.
    return c.isComponentReadonly() && disable;
  }
  
  private boolean isFrozen(BComponent c)
  {
    Property prop = c.getPropertyInParent();
    // A component with no property in a parent (for example the root) counts as frozen no matter
    // what disable says; otherwise the property's frozen flag counts only when disable is set.
    if (prop != null) return prop.isFrozen() && disable;
    else return true;
  }

  private boolean isRoot(BComponent c)
  {
    return c.getParent() == null;
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // New Menu
  ///////////////////////////////////////////////////////////////////////////

  public static BMenu makeNewMenu(BWidget parent, BComponent comp, BWsAnnotation anno)
  {
    try
    {
      // eliminate SedonaComponent
      if (comp.getType().getTypeSpec().toString().equals("nsedona:SedonaComponent")) return null;
      // The menu title comes from the bajaui lexicon key menu.new.label.
      BMenu menu = new BMenu(UiLexicon.bajaui().getText("menu.new.label"));
      // The root of the template tree is resolved through this ord on every call, and each of its
      // child components becomes one New entry.
      BComponent toolRoot = (BComponent)BOrd.make("file:!workbench/newComponents.bog|bog:|slot:/").get();
      BComponent[] kids = toolRoot.getChildComponents();
      for (int i=0; i<kids.length; ++i) addToNewMenu(parent, menu, comp, kids[i], anno);
      return menu;
    }
    catch(UnresolvedException e)
    {
      // If the template ord cannot be resolved, no New menu is shown and nothing is reported.
      return null;
    }
    catch(Exception e)
    {
      // Any other failure is printed and also produces no New menu.
      e.printStackTrace();
      return null;
    }
  }

  private static void addToNewMenu(BWidget parent, BMenu menu, BComponent target, BComponent source, BWsAnnotation anno)
  {
    // Folders map to submenus, recursing through their children. An empty folder is offered as a
    // component to create. Example: a folder holding two templates becomes a submenu, named with
    // the folder's display name, that lists both templates.
    if ((Object)source instanceof BFolder)
    {
      BComponent[] kids = source.getChildComponents();
      
      if (kids.length == 0)
      {
        menu.add(null, new NewComponentCommand(parent, target, source, anno));
      }
      else
      {
        BMenu submenu = new BMenu(source.getDisplayName(null));
        for (int i=0; i<kids.length; ++i)
          addToNewMenu(parent, submenu, target, kids[i], anno);
        menu.add(null, new BSubMenuItem(submenu));
      }
    }
    else if (source instanceof BSeparator)
    {
      // A template that is a separator becomes a menu separator, not a command.
      menu.add(null, new BSeparator());
    }
    else
    {
      menu.add(null, new NewComponentCommand(parent, target, source, anno));
    }
  }

  public static class NewComponentCommand
    extends Command
  {
    public NewComponentCommand(BWidget parent, BComponent parentComp, BComponent proto, BWsAnnotation anno)
    {
      // The label is the template's display name and the icon its nav icon, so each entry reads
      // like the template it creates.
      super(parent, proto.getDisplayName(null));
      this.icon   = BImage.make(proto.getNavIcon());
      this.parent = parentComp;
      this.child  = proto;
      this.anno   = anno;
    }

    public CommandArtifact doInvoke()
      throws Exception
    {
      // The template's slot name is reused as the name for the new component.
      String name = child.getName();
      // A new copy of the template is inserted, so the template tree itself stays unchanged.
      BComponent copy = (BComponent)child.newCopy(true);
      Property slot = copy.getProperty("wsAnnotation");
      // With no annotation, a dynamic wsAnnotation slot on the copy is removed while a frozen one
      // stays. With an annotation, it is added when the slot is absent and merged with the
      // existing value when present.
      if (anno == null)
      {
        if (slot != null && slot.isDynamic())
          copy.remove(slot);
      }
      else
      {
        if (slot == null)
          copy.add("wsAnnotation", anno);
        else
          copy.set(slot, BWsAnnotation.merge((BWsAnnotation)copy.get(slot), anno));
      }
      // The Mark pairs the copy with its name; TransferUtil then inserts it under the target
      // component, with the owner widget, and the resulting artifact is returned to the caller.
      Mark mark = new Mark(copy, name);
      // 16 is the insert mode passed to the transfer utility
      return TransferUtil.insert(getOwner(), 16, mark, parent, null, null);
    }

    /**
     * Here parent is the target component, not the widget that was passed to the superclass
     * constructor.
     */
    BComponent parent, child;
    BWsAnnotation anno;

  }

  ///////////////////////////////////////////////////////////////////////////
  // Utils
  ///////////////////////////////////////////////////////////////////////////

  static boolean disable = BFileMenuAgent.disable;

}
