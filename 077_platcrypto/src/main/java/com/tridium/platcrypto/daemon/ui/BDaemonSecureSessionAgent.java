package com.tridium.platcrypto.daemon.ui;

import com.tridium.platcrypto.daemon.BDaemonSecureSession;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.workbench.nav.BSessionAgent;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * SSL Platform session pickling and unpickling.
 * See <code>BDaemonSession</code> and <code>BDaemonSecureSession</code>.
 */
public class BDaemonSecureSessionAgent
  extends BSessionAgent
{
///////////////////////////////////////////////////////////////////////////
// Instance
///////////////////////////////////////////////////////////////////////////

  /**
   * Singleton instance.
   */
  public static final BDaemonSecureSessionAgent INSTANCE = new BDaemonSecureSessionAgent();

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSecureSessionAgent.class);

///////////////////////////////////////////////////////////////////////////
// Agent
///////////////////////////////////////////////////////////////////////////
  
  /** 
   * Pickle the port of the specified session into the given element. 
   */
  public void pickle(BISession session, XElem localElem)
  {
    BDaemonSession s = (BDaemonSession)session;
    // Only the port is pickled. The host comes from the enclosing host, and credentials are not
    // stored.
    localElem.addAttr("port", s.getPort() + "");
  }

  /** 
   * Unpickle from the specified localElem and return a new
   * secure daemon session for the stored port.
   */
  public BISession unpickle(BHost h, XElem localElem)
  {
    // A missing port attribute falls back to 5011, matching the secure default. The null third
    // argument leaves that parameter unset.
    return BDaemonSecureSession.make(h, localElem.geti("port", 5011), null);
  }
}
