package com.tridium.obix.server;

import com.tridium.obix.util.ObixConstants;

import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.BIObixAgent;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixAgent provides a convenience base implementation
 * of the BIObixAgent interface.
 */
public class BObixAgent
  extends BComponent
  implements BIObixAgent, ObixConstants
{

////////////////////////////////////////////////////////////////
// BIObixAgent
////////////////////////////////////////////////////////////////
  
  /** 
   * Save the context for later retrieval by getTarget() 
   * and getEncoder().  Return true to continue with
   * standard encoding.
   */ 
  public boolean encode(OrdTarget ot, ObixEncoder enc)
    throws Exception
  {
    // The last target and encoder are kept on the instance, so concurrent encodes through one
    // agent overwrite each other's values.
    this.target = ot;
    this.encoder = enc;
    return true;
  }

  /** 
   * By default, children are always initialized. 
   */
  public boolean encodeChild(OrdTarget ot, ObixEncoder enc)
    throws Exception
    { return true; }
                          
  /** Default encodeFinishing() is a no-op. */
  public void encodeFinishing() throws Exception {}

  /** Extend to hide forbidden children. */
  public OrdTarget[] getChildren(OrdTarget[] kids) { return kids; }  

  /** Get the primary contract, null if not set. */
  public String getPrimaryContract() { return null; }

  /** Get the full contract list, null if not set. */
  public String getContract() { return null; }

  /** Get the ObixEncoder context. */
  public ObixEncoder getEncoder() { return encoder; }

  /** Convenience for encodeFinishing() to get the current 
    * OrdTarget being encoded, or null if not set. 
    */
  public OrdTarget getTarget() { return target; }

  /** This caches the current encoder. */
  private ObixEncoder encoder;
  
  /** This caches the current target. */
  private OrdTarget target;

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  /** 
   * Default processAttr() callback is a no-op. 
   */
  public String processAttr(String name, String val) 
    { return val; }

  /** 
   * Default processElem() callback is a no-op. 
   */
  public String processElem(String name)
    { return name; }

  /** 
   * Append the specific item to a space separated list of items if
   * it is not already included
   */
  protected static String addToList(String list, String item)
  {
    return addToList(list, item, false);
  }

  /** 
   * Add the specific item to a space separated list of items if
   * it is not already included, prepending it if prepend is true
   */
  protected static String addToList(String list, String item, boolean prepend)
  {
    // handle special cases
    if (list == null) return item;
    // indexOf may hit a substring of a longer item; the two checks below accept only a match
    // ending the list or followed by a space, so "ab" is still added to "xab".
    int index = list.indexOf(item);
    if (index >= 0)
    {
      // A match at the end of the list counts as present, e.g. "a b" already holds "b".
      if (index+item.length() == list.length()) return list;      
      // This also matches an item that is a suffix of a longer word followed by a space, e.g. "b"
      // inside "ab c".
      if (list.indexOf(item+' ') >= 0) return list;
    }
      
    // return appended list
    if (prepend) return item + ' ' + list;
    else return list + ' ' + item;
  }
  
////////////////////////////////////////////////////////////////
// Reflection
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE =
    Sys.loadType(com.tridium.obix.server.BObixAgent.class);
}
