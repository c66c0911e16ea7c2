package javax.baja.workbench.mgr;

import javax.baja.sys.BComponent;

/**
 * MgrSupport is a general utility class for support 
 * plugins loaded into a manager.
 *
 */
public abstract class MgrSupport
{
  /**
   * A manager is required; null fails at construction rather than on first use.
   */
  public MgrSupport(BAbstractManager manager)
  {       
    if (manager == null)
      throw new NullPointerException("manager == null");
      
    this.manager = manager;
  }

  public final BAbstractManager getManager() { return manager; }

  /**
   * Empty hook for subclasses to override.
   */
  public void init() 
  {
  }
      
  public void load(BComponent root) 
  {
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  BAbstractManager manager;
  
}
