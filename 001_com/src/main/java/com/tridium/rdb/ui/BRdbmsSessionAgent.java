/*
 * Converts a BRdbmsSession to and from XML by handing the work to the session's scheme. Pickling
 * records the scheme's type in a "scheme" attribute. Unpickling reads that attribute back, creates
 * a scheme instance from the type, and lets that scheme rebuild the session from the element.
 */
package com.tridium.rdb.ui;

import com.tridium.workbench.nav.BSessionAgent;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.rdb.BRdbmsScheme;
import javax.baja.rdb.BRdbmsSession;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.xml.XElem;

/**
 * BRdbmsSessionAgent is used to pickle / restore a BRdbmsSession.
 *  
 */
public class BRdbmsSessionAgent extends BSessionAgent
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final BRdbmsSessionAgent INSTANCE = new BRdbmsSessionAgent();
  public static final Type TYPE = Sys.loadType(BRdbmsSessionAgent.class);

  public Type getType() { return TYPE; }

  /**
   * Pickle the supplied session to the specified XElem.
   */
  public void pickle(BISession session, XElem xElem)
  {
    BRdbmsScheme scheme = ((BRdbmsSession)session).getScheme();
    xElem.addAttr("scheme", scheme.getType().toString());
    // The attribute is written first, and the scheme then adds whatever it needs to the same
    // element.
    scheme.pickle(session, xElem);
  }

  /**
   * Unpickle a session from the specified XElem.
   */
  public BISession unpickle(BHost host, XElem xElem)
  {
    // The "scheme" attribute written by pickle must be present here, since the scheme instance is
    // created from it.
    BRdbmsScheme scheme = (BRdbmsScheme)BTypeSpec.make(xElem.get("scheme")).getInstance();
    return scheme.unpickle(xElem);
  }

}
