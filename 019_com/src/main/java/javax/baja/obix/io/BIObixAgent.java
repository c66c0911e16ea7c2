package javax.baja.obix.io;

import javax.baja.agent.BIAgent;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIObixAgent implements custom oBIX encoding of a target
 * and its children.
 */
public interface BIObixAgent extends BIAgent
{

  /**
   * Name of the primary contract of this agent.
   */
  String getPrimaryContract();

  /**
   * Contract of this agent.
   */
  String getContract();

  /**
   * Finish any encoding left after encode.
   */
  void encodeFinishing()
    throws Exception;

  /**
   * Process the element name of an encoded object.
   */
  String processElem(String name);

  /**
   * Process an attribute name/value pair of an encoded object.
   */
  String processAttr(String name, String value);

  /**
   * Encode the target.
   */
  boolean encode(OrdTarget target, ObixEncoder encoder)
    throws Exception;

  /**
   * Encode the target as a child.
   */
  boolean encodeChild(OrdTarget target, ObixEncoder encoder)
    throws Exception;

  /**
   * Get the children for the given wildcard targets.
   */
  OrdTarget[] getChildren(OrdTarget[] wildcards);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIObixAgent.class);

}
