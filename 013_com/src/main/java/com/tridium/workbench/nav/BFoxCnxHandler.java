/*
 * Drives the open-station connection dialog for fox sessions, keeping host, port and tunnel
 * authorities in step with an ord field editor. The constructors load a blank "ip:" host into the
 * editor. Before a hyperlink or authentication realm is produced, saveHostAddress reads the
 * editor's current ord and splits it into host ord, port and tunnel authorities. doSaveCnx saves
 * the editor value with history turned on, and doClearCnx resets the editor, port, tunnel
 * authorities and credentials to a blank state.
 */
package com.tridium.workbench.nav;

import com.tridium.fox.sys.BFoxScheme;
import com.tridium.fox.sys.BFoxsScheme;
import com.tridium.workbench.auth.BHostCnxHandler;
import com.tridium.workbench.ord.BFoxSessionOrdFE;
import com.tridium.workbench.ord.BHostOrdFE;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * This class is a connection handler for fox sessions.
 *
 */
public class BFoxCnxHandler
  extends BHostCnxHandler
{
  public BFoxCnxHandler()
  {
    // The no-argument form uses this type's module lexicon and the open.station key.
    this(TYPE.getModule().getLexicon(), KEY);
  }

  public BFoxCnxHandler(Lexicon lex, String key)
  {
    // Defaults to the fox scheme on port 1911, with a session ord editor and username-and-password
    // credentials.
    this("fox", 1911, new BFoxSessionOrdFE(), new BUsernameAndPassword(), lex, key);
  }
  
  public BFoxCnxHandler(String sessionScheme, int port, 
     BHostOrdFE ordFE, BICredentials credentials, Lexicon lex, String key)
  {
    super(sessionScheme, port, ordFE, credentials, lex, key);
    // load a blank "ip:" host into the ord field with the wbMenu facet
    BFacets f = BFacets.make("wbMenu", BString.make("true"));
    BasicContext cx = new BasicContext(f);
    hostOrd = BOrd.make("ip:"); 
    ordFE.loadValue(hostOrd, cx);
  }
  
  public BOrd toHyperlink()
  {
    try
    {
      // The host fields are refreshed from the editor first so the superclass builds from what the
      // user entered; any failure is rethrown unchecked, carrying only its message.
      saveHostAddress();
    }
    catch (Exception e) { throw new BajaRuntimeException(e.getMessage()); }

    return super.toHyperlink();
  }

  public String toAuthenticationRealm()
  {
    try
    {
      saveHostAddress();
    }
    catch (Exception e) { throw new BajaRuntimeException(e.getMessage()); }
    
    return super.toAuthenticationRealm();
  }

  public int getPort()
  {
    return port;
  }
  
  public String getSessionScheme()
  {
    return sessionScheme;
  }
    
  protected void saveHostAddress()  
    throws Exception
  {
    // Get the host from the ord field editor; this includes the full
    // Ord for the connection
    ordFE.setModified(); // make sure val contains latest
    // History saving is turned off here and turned on only in doSaveCnx.
    ordFE.setAutoSaveHistory(false);
    BOrd o = (BOrd)ordFE.saveValue();

    // The first query is taken as the host; the rest are scanned for the first fox or foxs query,
    // which supplies port and tunnel authorities. If neither kind is found, port falls back to
    // defaultPort and tunnel authorities to null.
    OrdQuery[] qs = o.parse();
    hostOrd = BOrd.make(qs[0]);
    int port = defaultPort;
    String[] tunnelAuthorities = null;
    for(int i = 1; i < qs.length; i++)
    {
      // determine query by class
      OrdQuery q = qs[i];
      if (q instanceof BFoxScheme.FoxQuery)  
      {
        BFoxScheme.FoxQuery fq = (BFoxScheme.FoxQuery)q;
        port = fq.getPort();
        tunnelAuthorities = fq.getTunnelAuthorities();
        break;
      }
      else if(q instanceof BFoxsScheme.FoxQuery)
      {
        BFoxsScheme.FoxQuery fsq = (BFoxsScheme.FoxQuery)q;
        port = fsq.getPort();
        tunnelAuthorities = fsq.getTunnelAuthorities();
        break; 
      }
      
    }
    // Port and tunnel authorities are assigned only at the end, so a failure while parsing leaves
    // them as they were, though hostOrd may already be updated.
    this.port = port;
    this.tunnelAuthorities = tunnelAuthorities;
  }
  
  public void doSaveCnx()
  {
    try
    {
      ordFE.setAutoSaveHistory(true);
      ordFE.setModified();  
      ordFE.saveValue();
    }
    catch(Exception e)
    {
      // A save failure is only printed; the method still returns normally.
      e.printStackTrace();
    }
  }
  
  public void doClearCnx()
  {
    // reload a blank "ip:" host into the ord field with the wbMenu facet
    BFacets f = BFacets.make("wbMenu", BString.make("true"));
    BasicContext cx = new BasicContext(f);
    hostOrd = BOrd.make("ip:"); 
    ordFE.loadValue(hostOrd, cx);
    port = defaultPort;
    tunnelAuthorities = null;
    try
    {
      // Fresh credentials of the same type as the current ones are made from that type; if that
      // fails, plain username-and-password credentials are used instead.
      setCredentials((BICredentials)getCredentials().getType().getInstance());
    }
    catch(Exception e)
    {
      setCredentials(new BUsernameAndPassword());
    }
  }

  public Type getType() { return TYPE; }
  
  private static final String KEY = "open.station";
  
  public static final Type TYPE = Sys.loadType(BFoxCnxHandler.class);
}
