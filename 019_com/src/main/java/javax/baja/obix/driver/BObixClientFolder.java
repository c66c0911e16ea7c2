package javax.baja.obix.driver;

import javax.baja.driver.BDeviceFolder;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Device folder that finds and caches the nearest BObixNetwork ancestor, so repeated lookups skip
 * the parent walk.
 */
public class BObixClientFolder extends BDeviceFolder
{
/*- generated generated -*/
  
  //region generated generated
  
  public Type getType() { return TYPE; }
  /** @exclude Generated runtime type. */
  static public final javax.baja.sys.Type TYPE = Sys.loadType(BObixClientFolder.class);
  //endregion generated generated

  //region component cache
  
  /**
   * Answer the parent BObixNetwork for this component.
   */
  public final BObixNetwork getObixNetwork()
  {
    // The cached network is found lazily on first use; null is returned if no ancestor is a
    // BObixNetwork, and the walk is then retried on the next call.
    if (network == null) 
    {
      for(BComplex parent = getParent(); parent != null; parent = parent.getParent()) 
      {
        if(parent instanceof BObixNetwork)
        {
          network = (BObixNetwork)parent; 
          break;
        }
      }
    }
    return network;
  }  
  
  //endregion component cache  

  //region component lifecycle
  
  public final void started() throws Exception
  {
    // Clears the cache on start so a component moved under a different network finds its new
    // ancestor.
    network = null;
  }
  
  //endregion component lifecycle
  
  //region fields
  
  private BObixNetwork network;
  
  //endregion fields  
}
