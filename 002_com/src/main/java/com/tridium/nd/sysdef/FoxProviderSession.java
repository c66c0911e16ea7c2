package com.tridium.nd.sysdef;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraNetwork;

import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nre.util.Array;
import javax.baja.sys.Context;

/**
 * <p/>
 * A <code>FoxProviderSession</code> reads sys-def data through the
 * "sysdef" channel of the Niagara network's fox session. Insert, update,
 * delete and read are not supported.
 * <p/>
 */
public class FoxProviderSession
  extends ProviderSession
{
/*- Fields -*/

  public static final int SESSION_INIT = -1;
  /**
   * Distinct from SESSION_INIT (-1) so a never-opened session and a closed one are told apart.
   */
  private static final int SESSION_CLOSED = -2;

  private int sessionId;
  BNiagaraNetwork network;
  
  // The local station
  private BProviderStation local;
  
/*- Constructor -*/

  public FoxProviderSession(BNiagaraNetwork network, BSysDefProvider provider, Context base)
  {
    super(provider, base);
    resetSessionId();
    this.network = network;
    // Slots are loaded before the local station is read from the network, and again on the station
    // before its name is used.
    this.network.loadSlots();
    local = network.getLocalStation();
    local.loadSlots();
    sessionId = SESSION_INIT;
  }
  
  protected BSysDefChannel getChannel()
  {
    // Each call looks the channel up afresh on the network's current fox session rather than
    // caching it.
    return (BSysDefChannel)((BFoxSession)network.getSession()).getConnection().getChannels().get("sysdef", BSysDefChannel.TYPE);
  }
  
  public int getSessionId()
  {
    return sessionId;
  }
  
  public void setOpen(int newSessionId)
  {
    checkClosed();

    // The id may be assigned only once, from SESSION_INIT; a second open, even with the same id,
    // is rejected.
    if (sessionId != SESSION_INIT)
    {
      throw new SysDefException("Session id changed from " +
                                sessionId + " to " +
                                newSessionId);
    }
    sessionId = newSessionId;
  }
  
  public void setClosed()
  {
    sessionId = SESSION_CLOSED;
  }

  /**
   * Returns the network's local station as looked up through this session.
   *
   * @return the local station or null
   */
  public BINiagaraStation getLocalStation()
  {
    // Resolves the local station by name through the channel, so the result may be null.
    return getStation(local.getStationName());
  }
  
  /**
   * Looks up the named station through the sysdef channel.
   */
  public BProviderStation doGetStation(String name)
  {
    checkClosed();

    try
    {
      return getChannel().getStation(this, name);
    }
    catch (SysDefException ex)
    {
      // SysDefException passes through unchanged; any other failure is wrapped so callers see only
      // SysDefException.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new SysDefException("Operation failed.", ex);
    }
  }
  
  protected void checkClosed()
    throws SysDefException
  {
    if (sessionId == SESSION_CLOSED)
      throw new SysDefException("SysDefSession has been closed.");
  }
  
  public boolean isOpen()
  {
    return sessionId != SESSION_CLOSED;
  }
  
  /**
   * Closes the session on the sysdef channel; a session that was never
   * opened is only marked closed.
   */
  public void doClose()
  {
    // A session never opened has nothing to close on the channel, so it is only marked closed and
    // the check below returns.
    if (sessionId == SESSION_INIT)
    {
      sessionId = SESSION_CLOSED;
    }
    
    if (!isOpen())
      return;
    
    try
    {
      getChannel().closeSession(this);
    }
    catch (SysDefException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new SysDefException("Operation failed.", ex);
    }
  }
  
  /**
   * Returns the service types of <code>station</code>.
   *
   * @throws SysDefException if this session is closed.
   * @see #isOpen
   */
  public Array getServices(BINiagaraStation station)
  {
    checkClosed();
    try
    {
      return getChannel().getServiceTypes(this, station);
    }
    catch (SysDefException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new SysDefException("Operation failed.", ex);
    }
  }

  /**
   * @see #isOpen
   * @see #getStations
   */
  public BINiagaraStation[] getSubordinates(BINiagaraStation station)
  {
    return getStations(station, BStationRole.subordinate);
  }

  /**
   * @see #isOpen
   * @see #getStations
   */
  public BINiagaraStation[] getSupervisors(BINiagaraStation station)
  {
    return getStations(station, BStationRole.supervisor);
  }
  
  private final BINiagaraStation[] getStations(BINiagaraStation station, BStationRole role)
  {
    checkClosed();
    
    try
    {
      return getChannel().getStations(this ,station, role);
    }
    catch (SysDefException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new SysDefException("Operation failed.", ex);
    }
  }
  
  /**
   * Get the names of the stations with the specified role
   * relative to <code>station</code>.
   */
  public String[] doGetRoleRefs(BINiagaraStation station, BStationRole role)
  {
    BINiagaraStation[] refs = null;
    // Ordinal 1 is subordinate and 2 supervisor; any other role yields an empty array, not null.
    switch (role.getOrdinal())
    {
      case 1: // subordinate
        refs = getSubordinates(station);
        break;
      case 2: // supervisor
        refs = getSupervisors(station);
        break;
      default:
        return new String[0];
    }

    // Assumes the channel never returns null for the station lists.
    String[] names = new String[refs.length];

    for(int i=0; i<refs.length; i++)
    {
      names[i] = refs[i].getStationName();
    }
    return names;
  }

  public BProviderStation doRead(String name)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  protected void doInsert(BProviderStation station)
    throws SysDefException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  protected BResolveBits doUpdate(BProviderStation station, BResolveBits toUpdate, boolean force)
    throws SysDefException
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  protected boolean doDelete(String name)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  private final void resetSessionId()
  {
    sessionId = SESSION_INIT;
  }
  
  
   
  

}
