/*
 * Stores station definitions as BProviderStation child properties of this component, keyed by
 * station name, and serves them through per-caller sessions. makeSession hands out a BogSession
 * bound to this provider. Each of its read, insert, update and delete operations takes a
 * per-station lock from the shared LockManager, works on the child slot, and releases the lock in
 * a finally block. Reads return copies and inserts store copies, so callers never hold the stored
 * instance. Locks are created in the constructor, so they exist before started or any session
 * runs.
 */
package com.tridium.nd.sysdef;

import com.tridium.nd.util.ReentrantLock;

import java.util.HashMap;
import java.util.HashSet;

import javax.baja.nd.BINiagaraStation;
import javax.baja.nd.BStationRole;
import javax.baja.nre.util.Array;
import javax.baja.sys.Context;
import javax.baja.sys.DuplicateSlotException;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

public class BBogProvider extends BSysDefProvider
{
////////////////////////////////////////////////////////////////
// BAbstractService
////////////////////////////////////////////////////////////////
  
 public Type getType() { return TYPE; }
 public static final Type TYPE = Sys.loadType(BBogProvider.class);
  
  public void started() throws Exception
  {
    super.started();
    this.startup();
  }
  
////////////////////////////////////////////////////////////////
// BSysDefProvider
////////////////////////////////////////////////////////////////
  
  /**
   * Get a new session for this provider
   */
  public ProviderSession makeSession(Context cx)
  {
    // All sessions of one provider share its stationLocks, so they serialise on the same station
    // names.
    return new BogSession(this, cx);
  }

  /**
   * Load the list of names for stations in provider.
   */ 
  protected void loadStationNames(HashSet nameSet)
  {
    // Every BProviderStation property counts as a station, and its slot name is the station name,
    // the same key doInsert uses when adding.
    SlotCursor c = getProperties();
    while( c.next(
                  BProviderStation.class
                  ) )
    {
      nameSet.add(c.property().getName());
    }
    
  }
  
////////////////////////////////////////////////////////////////
// BogSession
////////////////////////////////////////////////////////////////
  
  /** Wrapper for our session. */
  private static class BogSession extends ProviderSession
  {
    /**
     * Returns null when no child has that name. Otherwise it returns a fresh BProviderStation
     * filled by copyFrom and marked with all resolve bits, so edits by the caller do not reach the
     * stored child.
     */
    public BProviderStation doGetStation(String stationName)
    {
      bog.stationLocks.lock(stationName);
      
      try
      {
        BProviderStation pStation = (BProviderStation) bog.get(stationName);
        BProviderStation result = null;
        if (pStation != null)
        {
          result = new BProviderStation();
          result.copyFrom(pStation);
          result.setResolved(BResolveBits.ALL);
        }
        return result;
      }
      finally
      {
        bog.stationLocks.unlock(stationName);
      }
    }
    
    public boolean isOpen() { return !this.isClosed; }
    public void doClose() { this.isClosed = true; }
    
    public Array getServices(BINiagaraStation station)
    {
      // A closed session is rejected before any lookup; an unknown station yields an empty
      // BTypeSpec array, not null.
      this.checkClosed();
      
      BProviderStation pStation = doGetStation( station.getStationName() );

      Array serviceTypes;

      if (pStation == null) { serviceTypes = new Array(BTypeSpec.class); }
      else
      {
        serviceTypes = pStation.getServiceTypes();
      }
      return serviceTypes;
    }

    public String[] doGetRoleRefs(BINiagaraStation station, BStationRole role)
    {
      BProviderStation pStation = doGetStation( station.getStationName() );
      
      // Unknown stations give an empty array, so callers can iterate without a null check.
      if (pStation == null) return new String[0];
      else return pStation.getStationRefs(role);
    }

    protected BProviderStation doRead(String stationName)
    {
      bog.stationLocks.lock(stationName);
      try
      {
        // Holding the station lock around the base read keeps it from overlapping an insert,
        // update or delete of the same name.
        return super.doRead(stationName);
      }
      finally
      {
        bog.stationLocks.unlock(stationName);
      }
     }

     protected void doInsert(BProviderStation station)
      throws SysDefException
    {
      bog.stationLocks.lock(station.getStationName());
      
      try
      {
        // Stores a copy, so the caller's instance never becomes a child of the provider; a name
        // already present surfaces as DuplicateSlotException and is reported as a key violation.
        BProviderStation newStation = new BProviderStation();
        newStation.copyFrom(station);
        bog.add(newStation.getStationName(), newStation, 4);
      }
      catch (DuplicateSlotException ex)
      {
        throw new SysDefException("Cannot insert station: station already exists " +
                        "(key violation) - " + station);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        throw new SysDefException("Cannot insert station: " + station, e);
      }
      finally
      {
        bog.stationLocks.unlock(station.getStationName());
      }
    }
    
    /**
     * Compares versions with the stored station. The station fields change only if the incoming
     * station version is newer and STATION is requested. The subordinate and supervisor lists
     * change only if the network version is newer and bit 4 of toUpdate is set. With doUpdate
     * false nothing is written, and the result reports what would change. Example: both parts
     * requested, station version newer, network version equal, so the result is STATION alone.
     */
    protected BResolveBits doUpdate(BProviderStation station, BResolveBits toUpdate, boolean doUpdate)
    throws SysDefException
    {
      boolean stationShouldChange;
      boolean networkShouldChange;
      BResolveBits updated = null;
      
      bog.stationLocks.lock(station.getStationName());
            
      try
      {
       
        if (toUpdate.equals(BResolveBits.NONE)) return BResolveBits.NONE;
        final BProviderStation curStation ;
        
        curStation = this.read(station.getStationName());
        // A missing station is raised as NoSuchSlotException so that it leaves through the catch
        // below as "station not in provider".
        if (curStation == null) throw new NoSuchSlotException("");
        
        stationShouldChange = station.getStationVersion().newerThan(curStation.getStationVersion());
        networkShouldChange = station.getNetworkVersion().newerThan(curStation.getNetworkVersion());
        
        // When neither version is newer, nothing is written even if doUpdate is true.
        if (!stationShouldChange && !networkShouldChange) return BResolveBits.NONE;
        
        updated = BResolveBits.NONE;
        
        if ( stationShouldChange && toUpdate.isBits(BResolveBits.STATION) )
        {
          if (doUpdate)
          {
            curStation.setAlias(station.getAlias());
            curStation.setAddress(station.getAddress());
            curStation.setFoxPort(station.getFoxPort());
            curStation.setFoxsPort(station.getFoxsPort());
            curStation.setHttpPort(station.getHttpPort());
            curStation.setHttpsPort(station.getHttpsPort());
            curStation.setNiagaraDaemonPort(station.getNiagaraDaemonPort());
            curStation.setNiagaraDaemonSslPort(station.getNiagaraDaemonSslPort());
            curStation.setFoxTunneling( station.getFoxTunneling() );
            curStation.setHttpTunneling( station.getHttpTunneling() );
            curStation.setOnlyTunnelKnownStations( station.getOnlyTunnelKnownStations() );
            curStation.setProxyAuthenticationWhenTunneling( station.getProxyAuthenticationWhenTunneling() );
            curStation.setServices( station.getServices() );
            curStation.setStationVersion(station.getStationVersion());
          }
          updated = updated.turnOn(BResolveBits.STATION);
        }
        
  //---------------------------------------------------------------------------------------------  
        
        if ( networkShouldChange && toUpdate.getBit( 4 ) )
        {
          if (doUpdate)
          {
            curStation.setSubordinates(station.getSubordinates());
            curStation.setSupervisors(station.getSupervisors());
            curStation.setNetworkVersion(station.getNetworkVersion());
          }
          updated = updated.turnOn(BResolveBits.network);
        }

        
      // this should never happen, but verify
        if ( !toUpdate.isBits(updated) )
          throw new IllegalStateException("updated bits should be subset of toUpdate.");

        if (doUpdate)
        {
        // ensure we don't have resolved sub-components in station list
          curStation.removeResolved();
          bog.set(curStation.getStationName(), curStation);
        }
      }
      catch (NoSuchSlotException unlikely) // an "unlikely" slot exception in our Bog provider
      {
        throw new SysDefException("Cannot update: station not in provider: " + station);
      }
      catch (Exception e)
      {
        // Any other failure, including the subset check above, is printed and rethrown wrapped in
        // SysDefException.
        e.printStackTrace();
        throw new SysDefException("Cannot update station: " + station, e);
      }
      
      finally
      {
        bog.stationLocks.unlock(station.getStationName());
      }
      
      return updated;
    }
    
    protected boolean doDelete(String stationName)
    {
      bog.stationLocks.lock(stationName);
      
      try
      {
        // doGetStation locks the same name again while this method holds it, so the lock must
        // allow a nested acquire by the holding thread.
        BProviderStation ourStation = doGetStation(stationName);
        if (ourStation == null) return false;
        
        // A missing station and any failure both give false; only a completed remove gives true.
        bog.remove(stationName);
        return true;
      }
      catch (Exception e) { e.printStackTrace(); return false; }
      finally
      {
        bog.stationLocks.unlock(stationName);
      }
      
    }
    
    
    
    ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  
    public BogSession(BBogProvider bog, Context cx)
    {
      super(bog, cx);
      this.bog = bog;
    }
  
  
  
    private boolean isClosed = false;
    private BBogProvider bog;
  }  // end BogSession
  
////////////////////////////////////////////////////////////////
// Station lock manager
////////////////////////////////////////////////////////////////
  
 private final void initLocks()
  {
    this.stationLocks = new LockManager(); 
  }
  
 private static class LockManager
  {
    /**
     * Blocks until the caller holds the lock for stationName. All map access happens under the
     * map's monitor. If tryLock fails, the thread waits on the map until an unlock calls
     * notifyAll, then looks the entry up again, because it may have been removed meanwhile.
     */
    public void lock(String stationName)
    {
      
      // An interrupt during wait does not end the loop; it is recorded and the interrupt status is
      // restored in finally so callers still see it.
      boolean interrupted = false;
      
      try
      {
        synchronized (locks)
        {
          while (true)
          {
            ReentrantLock lock = (ReentrantLock) locks.get(stationName);

          // put new lock in map if not found
            if (lock == null)
            {
              lock = new ReentrantLock();
              locks.put(stationName, lock);
              
            // grab lock, cannot block
              lock.lock();
              return;
            }
            
          // otherwise wait and keep trying to lock if locked
            if ( lock.tryLock() ) return;
            
          // lock object is locked, wait for someone to notify
            try { locks.wait(); } catch (InterruptedException e) { interrupted = true; }
          }
        }
      }
      finally
      {
        if (interrupted) Thread.currentThread().interrupt();
      }
      
    }
    
    /**
     * Unlocking a name with no entry throws NullPointerException. The entry is removed only once
     * the hold count reaches zero, so after nested calls such as doDelete's, only the outer unlock
     * removes it.
     */
    public void unlock(String stationName)
    {
      synchronized (this.locks)
      {
        try
        {
          ReentrantLock lock = (ReentrantLock) locks.get(stationName);
          if (lock == null) throw new NullPointerException();

          lock.unlock();

          // remove lock from list when no more holds
          if ( lock.getHoldCount() == 0 ) locks.remove(stationName);
        }
        finally
        {
          // let waiters know a change has been made to the station lock map
          locks.notifyAll();
        }
      }
    }

    /**
     * Maps each station name to its lock; an entry exists only while some thread holds it.
     */
    private HashMap locks = new HashMap(19);
  }
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BBogProvider()
  {
    initLocks();
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  LockManager stationLocks;
  
}
