package javax.baja.space;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.CopyHints;
import javax.baja.sys.Slot;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.BVirtualComponentSpace;
import javax.baja.virtual.BVirtualGateway;

/**
 * LoadCallbacks handles the loading (i.e. from persistent
 * sources like file system, database, etc).
 *
 */
public class LoadCallbacks
{
  /**
   * @return if this implementation supports lazy
   * loading.
   */
  public boolean isLazyLoad()
  {
    // Defaults to eager loading; subclasses override this to make loadSlots and loadSlot be
    // called.
    return false;
  }

  /**
   * Load the generic slot layout for the specified
   * component.  No property values are loaded.  All
   * properties are set to their default value.  This
   * callback is only necessary if isLazyLoad returns
   * true.
   */
  public void loadSlots(BComponent parent)
  {
    BComponentSpace space = parent.getComponentSpace();
    // Only virtual components in a virtual space have a gateway to load from; every other pair is
    // left untouched.
    if (space instanceof BVirtualComponentSpace && parent instanceof BVirtualComponent)
    {
      BVirtualGateway gateway = ((BVirtualComponentSpace)space).getVirtualGateway();
      // With no gateway the slots stay as they are and nothing is reported.
      if (gateway != null) gateway.loadVirtualSlots((BVirtualComponent)parent);
    }
  }
  
  /**
   * Load a specific slot in the specified parent.  The
   * slotName has been escaped using SlotPath.  This
   * method is responsible for unescaping on disk if 
   * necessary.  Return null if the slot does not exist. 
   * This callback is only necessary if isLazyLoad returns 
   * true.
   */
  public Slot loadSlot(BComponent parent, String slotName)
  {
    BComponentSpace space = parent.getComponentSpace();
    if (space instanceof BVirtualComponentSpace && parent instanceof BVirtualComponent)
    {
      BVirtualGateway gateway = ((BVirtualComponentSpace)space).getVirtualGateway();
      if (gateway != null) 
        return gateway.loadVirtualSlot((BVirtualComponent)parent, SlotPath.unescape(slotName));
    }
    // Null means the slot does not exist, including when no gateway can be asked.
    return null;
  }
  
  /**
   * Optionally additional load related for the specified
   * objects.  Return an array parallel to input form
   * where each non-null entry overrides the respective
   * entry at the same corresponding index in the input.
   */
  public BValue[] newCopy(BValue[] targets, CopyHints hints)
  {
    // Null means no entry is overridden and the copies are used as made.
    return null;
  }
}
