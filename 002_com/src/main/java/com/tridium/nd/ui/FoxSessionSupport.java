package com.tridium.nd.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BLearnStation;
import com.tridium.nd.BNiagaraStation;
import com.tridium.workbench.auth.AuthUtil;
import com.tridium.workbench.shell.BNiagaraWbShell;

import java.util.Arrays;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BICredentials;
import javax.baja.sys.BComplex;
import javax.baja.ui.BDialog;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;

/**
 * FoxSessionSupport
 */
public class FoxSessionSupport
{
	/**
	 * Builds Fox sessions to remote stations on behalf of a manager view. A direct connection
	 * reuses a matching open session if there is one; a tunnelled ("warp") connection always opens
	 * a new session through the target session.
	 */
	static Lexicon lex = Lexicon.make(FoxSessionSupport.class);

	/**
	 * Public contructor
	 * @param mgr The manager to base messages on
	 */
	public FoxSessionSupport(BAbstractManager mgr, BFoxSession targetSession)
	{
		this.mgr = mgr;
		this.targetSession = targetSession;
	}

	/**
	 * Get the session.
	 */
	public BFoxSession getTargetSession()
	{
	  return targetSession;
	}

	/**
	 * Connect to a remote station.
	 * @param station remote station to connect to
	 */
	public BFoxSession connect(BNiagaraStation station)
	{
	  // The station is leased first so that its name, address and client connection values are
	  // loaded before they are read.
	  station.lease(1);
	  return connect(station.getStationName(), station.getAddress(), station.getClientConnection().getPort(), station.getClientConnection().getUseFoxs());
	}

	/**
	 * Connect to a remote station.
	 * @param station learn station to connect to
	 */
	public BFoxSession connect(BLearnStation station)
	{
		boolean sfox = false;
		// The learn station's scheme is compared without regard to case; only "foxs" turns on
		// secure Fox.
		if (station.getScheme().equalsIgnoreCase("foxs")) sfox = true;
		return connect(station.getStationName(),
				BOrd.make("ip:" + station.getHostAddress()),
				station.getFoxPort(),
				sfox);
	}

	/**
	 * Connect to a remote station.
	 */
	public BFoxSession connect(String stationName, BOrd addrOrd, int port, boolean sfox)
	{
		return connect(stationName, addrOrd, port, sfox, null);
	}

	/**
	 * Connect to a remote station.
	 */
	public BFoxSession connect(String stationName, BOrd addrOrd, int port, boolean sfox, String[] tunnelAuthorities)
	{
	  // Without a target session there are no credentials to copy, so the user sees an error and
	  // null is returned.
	  if (targetSession == null)
	  {
	    BDialog.error(mgr, lex.getText("mgr.connect.noTargetSession"));
	    return null;
	  }

	  // see if we have an existing session to this station
	  BFoxSession s = null;
	  // An open session is reused only when both the station name and the tunnel path match.
	  // Arrays.equals treats two null paths as equal, so a direct connection matches only a direct
	  // session.
	  BFoxSession[] existingSessions = BFoxSession.list();
	  for (int i = 0; i < existingSessions.length; i++)
	  {
	    if (!stationName.equals(existingSessions[i].getStationName())) continue;
	    if (!Arrays.equals(tunnelAuthorities, existingSessions[i].getTunnelAuthorities())) continue;
	    s = existingSessions[i];
	    break;
	  }

	  // if no existing session this make one
	  if (s == null)
	    s = BFoxSession.make(stationName, (BHost)addrOrd.get(), port, sfox, tunnelAuthorities);

	  // if not connected, and doesn't resolve, return;
	  // wb shell dialog takes care of giving a resolve
	  // error back and retrying
	  if (!s.isConnected())
	  {
	    BOrd ord = s.getNavOrd();
	    BNiagaraWbShell shell = (BNiagaraWbShell)mgr.getWbShell();
	    try
	    {
	      // Resolving through the shell connects the session using a copy of the target session's
	      // credentials. The copy keeps the target session's own credential object untouched.
	      shell.resolve(ord, (BICredentials)((BComplex)targetSession.getCredentials()).newCopy(true));
	    }
	    catch(Throwable e)
	    {
	    	// An UnresolvedException is unwrapped so that the dialog shows the underlying cause.
	    	if(e instanceof UnresolvedException)
	    		e = e.getCause();
	    
        String displayText;
        if(shell.isApplet() || shell.isWebStart())
          displayText = lex.getText("mgr.connect.cannotConnect.applet");
        else
          displayText = lex.getText("mgr.connect.cannotConnect", new Object[]{stationName, ord});

        BDialog.error(mgr, BDialog.TITLE_ERROR, displayText, e);	      

	      return null;
	    }
	  }

	  // if still not connected something is weird
	  if (!s.isConnected())
	    throw new IllegalStateException();

	  // check that connect station jibes with station name
	  if (!stationName.equals(s.getStationName()))
	  {
	    BDialog.error(mgr,
	      lex.getText("mgr.connect.mismatchStationName", new Object[] { addrOrd, s.getStationName(), stationName }));
	    return null;
	  }

	  return s;
	}

/**
 * Fox Warp connect to a remote station.
 * @param station remote station to connect to
 * @return the fox session
 * @throws Exception
 */
public BFoxSession fwConnect(BNiagaraStation station) throws Exception
{
  // The station is leased so its properties can be read. The warp hop is built from the station
  // name and port, while the socket goes to the network session's own host and port.
  station.lease(1);
  String stationName = station.getStationName();
  BFoxSession foxSession = (BFoxSession)station.getNiagaraNetwork().getSession();
  String[] nextHopKnownStations = foxSession.getTunnelAuthorities();

  // For example, station "B" on port 4911, with existing authorities ["A:1911"], gives the path
  // ["A:1911", "B:4911"].
  StringBuffer buff = new StringBuffer();
  buff.append(stationName);
  buff.append(":").append(station.getClientConnection().getPort());
  String thisStation = buff.toString();

  String[] tunnelAuthorities;
  if(nextHopKnownStations == null)
    tunnelAuthorities = new String[]{thisStation};
  else
  {
    int len = nextHopKnownStations.length;
    tunnelAuthorities = new String[len+1];
    System.arraycopy(nextHopKnownStations, 0, tunnelAuthorities, 0, len);
    tunnelAuthorities[len] = thisStation;
  }

  return fwConnect(stationName, foxSession.getHost().getNavOrd(), foxSession.getPort(), foxSession.getUseFoxs(), tunnelAuthorities);
}

/**
 * Fox Warp connect to a remote station through the target session.
 * @param stationName expected station name
 * @param addrOrd address of the station host
 * @param port fox port
 * @param sfox use secure fox
 * @param tunnelAuthorities tunnel authorities of the connection
 * @return the new session, null if the authentication challenge is canceled
 * @throws Exception
 */
BFoxSession fwConnect(String stationName, BOrd addrOrd, int port, boolean sfox, String[] tunnelAuthorities)
  throws Exception
{
  // The warp variant reports failure by throwing, whereas connect() shows a dialog and returns
  // null.
  if (this.targetSession == null)
  {
    throw new IllegalStateException(lex.getText("mgr.connect.noTargetSession"));
  }

  // create new session
  BHost host = (BHost)addrOrd.get();
  BFoxSession s = null;
  // The fw codes are passed on unchanged; which one is used depends only on sfox.
  if (sfox)
    s = (BFoxSession)targetSession.fw(806, stationName, host, new Integer(port), tunnelAuthorities);
  else
    s = (BFoxSession)targetSession.fw(802, stationName, host, new Integer(port), tunnelAuthorities);

  // skip the brand compatibility check for applet and web start shells
  BNiagaraWbShell shell = (BNiagaraWbShell)mgr.getWbShell();
  if(shell.isApplet() || shell.isWebStart())
    s.getConnection().setCheckBrandCompatibility(false);

  // use a copy of the credentials of the parent session
  s.setCredentials((BICredentials)((BComplex)this.targetSession.getCredentials()).newCopy(true));

  // start the new session, use the GUI challenge if we have to
  boolean connected = false;
  boolean challenged = false;
  Exception error = null;
  // The loop retries after each authentication challenge the user accepts. Returning null means
  // the user cancelled. Any other exception ends the loop, and the half-open session is
  // disconnected before the exception is rethrown.
  while (!connected)
  {
    try
    {
      s.connect();
    }
    catch (AuthenticationException e)
    {
      if (AuthUtil.challenge(shell, e, challenged))
      {
        challenged = true;
        continue;
      }
      return null;
    }
    catch (Exception e)
    {
      error = e;
    }
    connected = true;
  }
  if (error != null)
  {
    try { s.disconnect(); } catch (Exception ex) {}
    throw error;
  }

  // if still not connected something is weird
  if (!s.isConnected())
    throw new IllegalStateException();

  // check that station stationName matches
  if (!stationName.equals(s.getStationName()))
  {
    // A session to the wrong station is closed before the exception is thrown, so no stray session
    // stays open.
    try { s.disconnect(); } catch (Exception ex) { ex.printStackTrace(); }
    throw new IllegalStateException(lex.getText("mgr.connect.mismatchStationName",
                                       new Object[] { addrOrd, s.getStationName(), stationName }));
  }

  return s;
}

/**
 * Return the Fox Warp connection type of the session.
 * Returns -1 if it cannot be determined.
 */
public static int getFwConnectionType(BFoxSession fw)
{
  // Returns -1 when the session is null, when the call throws, or when the result is not an
  // Integer.
  int type = -1;
  try
  {
    if (fw != null)
    {
      Object ret = fw.getConnection().fw(803, null, null, null, null);
      if (ret instanceof Integer)
        type = ((Integer) ret).intValue();
    }
  }
  catch (Throwable e) {}
  return type;
}
  
  ////////////////////////////////////////////////////////////////
  //
  ////////////////////////////////////////////////////////////////

  /**
   * The manager using this.
   */
  BAbstractManager mgr;

  /**
   * The target session
   */
  BFoxSession targetSession;

}
