package javax.baja.sys;

import com.tridium.sys.module.BModuleNavNode;

import javax.baja.naming.BLocalHost;
import javax.baja.nav.BINavNode;
import javax.baja.registry.ModuleInfo;
import javax.baja.space.BSpace;
import javax.baja.util.LexiconText;

/**
 * BModuleSpace is the space of the installed modules, resolved by
 * the ord "module:".  Its nav children are the modules listed in the
 * registry, each loaded only when it is browsed into.
 */
public final class BModuleSpace
  extends BSpace
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BModuleSpace()
  {
    // "module" is the scheme this space answers to.
    super("module", LexiconText.make("baja", "nav.modules"));
  }

////////////////////////////////////////////////////////////////
// Nav
////////////////////////////////////////////////////////////////

  public boolean hasNavChildren() { return true; }

  /**
   * Get the nav node of the installed module with
   * the specified name, or null if none is installed.
   */
  public BINavNode getNavChild(String name)
  {
    // Syncs first, so modules that entered the registry after this space was built still appear.
    sync();
    return super.getNavChild(name);
  }

  /**
   * Get a nav node for each installed module.
   */
  public BINavNode[] getNavChildren()
  {
    sync();
    return super.getNavChildren();
  }

  /**
   * Add a nav node for each module of the registry
   * that has none yet.
   */
  private synchronized void sync()
  {
    // Only adds nodes. A module that leaves the registry keeps its node.
    ModuleInfo[] modules = Sys.getRegistry().getModules();
    for (int i=0; i<modules.length; ++i)
    {
      // Calls super here, because this class's getNavChild would call sync again. The lock keeps
      // two threads from both passing this check and adding the same module twice.
      if (super.getNavChild(modules[i].getModuleName()) == null)
        addNavChild(new BModuleNavNode(modules[i]));
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * The only instance; it is hung under the local host.
   */
  public static final BModuleSpace INSTANCE = new BModuleSpace();

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BModuleSpace.class);

  static { BLocalHost.INSTANCE.addNavChild(INSTANCE); }
}
