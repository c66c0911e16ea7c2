package javax.baja.space;

import javax.baja.sys.BComponent;

/**
 * SubscribeCallbacks handles runtime subscriptions of components
 * in the space. Runtime information may come from a variety of
 * sources depending on the component. Virtual components
 * registered with the space using a VirtualGateway will use the
 * the subscriptions from the gateway object.
 *
 */
public class SubscribeCallbacks
{
  /**
   * The subscribe call for space hooks may be called once when
   * a client has interest in the components. The comps array is
   * filled only with components who do not currently have a
   * subscriber. 
   */
  public void subscribe(BComponent[] comps, int mask)
  {
  }
  
  /**
   * This method may be called during virtual subscribe processing.
   * It should be ignored if not using virtuals. 
   */
  public void update(BComponent comp, int mask)
  {
  }
  
  /**
   * The unsubscribe call for space hooks may be called once
   * the client no longer has an interest in the components. The
   * comps array is filled only with components who are no longer
   * subscribed to.
   */
  public void unsubscribe(BComponent[] comps)
  {
  }
  
}
