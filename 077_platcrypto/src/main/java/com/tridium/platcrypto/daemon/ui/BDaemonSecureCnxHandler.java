/*
 * Configures the workbench connection handler for secure platform daemon sessions. It reports
 * itself as secure and defaults to the secure scheme's id, port 5011 and the secure session ORD
 * field editor. When the host address is saved, it reads the port and tunnel authorities from the
 * entered ORD. If the ORD is null or has no secure daemon query, the defaults are kept.
 */
package com.tridium.platcrypto.daemon.ui;

import com.tridium.platcrypto.daemon.BDaemonSecureScheme;
import com.tridium.platform.ui.BDaemonCnxHandler;
import com.tridium.workbench.ord.BHostOrdFE;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Connection handler for secure (SSL) platform daemon connections.
 */
public class BDaemonSecureCnxHandler
  extends BDaemonCnxHandler
{
///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSecureCnxHandler.class);

///////////////////////////////////////////////////////////////////////////
// Wildcard
///////////////////////////////////////////////////////////////////////////

  @Override
  public boolean isSecure()
  {
    return true;
  }

///////////////////////////////////////////////////////////////////////////
// Methods
///////////////////////////////////////////////////////////////////////////

  protected void saveHostAddress() throws Exception
  {
    ordFE.setAutoSaveHistory(false);
    BOrd ord = (BOrd) ordFE.saveValue();
    hostOrd = ord;
    // The port is reset to 5011 before parsing, so a null ORD or one without a secure DaemonQuery
    // ends with the default. In those cases tunnelAuthorities is not changed.
    port = 5011;
    if (ord.isNull()) return;

    // parse ORD for port/authorities
    OrdQuery[] queries = ord.parse();
    // Parsing starts at index 1, skipping the first query. The first
    // BDaemonSecureScheme.DaemonQuery found supplies the port and tunnel authorities and ends the
    // loop.
    for (int i=1; i<queries.length; ++i)
    {
      if (queries[i] instanceof BDaemonSecureScheme.DaemonQuery)
      {
        BDaemonSecureScheme.DaemonQuery daemon = (BDaemonSecureScheme.DaemonQuery)queries[i];
        port = daemon.getPort();
        tunnelAuthorities = daemon.getTunnelAuthorities();
        return;
      }
    }
  }

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

  /**
   * No-arg constructor.
   */
  public BDaemonSecureCnxHandler()
  {
    // Uses this module's lexicon under LEXICON_KEY. The scheme id comes from the
    // BDaemonSecureScheme singleton.
    super(BDaemonSecureScheme.INSTANCE.getId(), 5011, new BDaemonSecureSessionOrdFE(), new BUsernameAndPassword(), TYPE.getModule().getLexicon(), LEXICON_KEY);
  }
  
  public BDaemonSecureCnxHandler(Lexicon lex, String key)
  {
    super(BDaemonSecureScheme.INSTANCE.getId(), 5011, new BDaemonSecureSessionOrdFE(), new BUsernameAndPassword(), lex, key);
  }
  
  /**
   * Passes the given scheme, port, editor and credentials straight to the parent. This constructor
   * does not apply the secure defaults.
   */
  public BDaemonSecureCnxHandler(String scheme, int port, BHostOrdFE uriFE, BICredentials creds, Lexicon lex, String key)
  {
    super(scheme, port, uriFE, creds, lex, key);
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private static final String LEXICON_KEY = "open.ssl.daemon";
}
