package com.tridium.history.db;

import com.tridium.sys.metrics.Metrics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
  * The ConfigIndex class is used to manage a collection of histories 
  * configurations from the database.
  */
public class ConfigIndex
{
    /**
     * Each device name in byDevice maps either to INIT, meaning its histories are not loaded yet,
     * or to a HashMap of BHistoryId to BHistoryConfig once lookupDevice has filled it from file.
     */
    public ConfigIndex(BLocalHistoryDatabase db)
    {
        this.db = db;
        byDevice = new HashMap(101);
    }
    
    /**
      * Gets the list of all devices from file and sets those names into the
      * byDevice hashtable so that subsequent device lookups are quick.
      */
    public void init()
    {
        // Only names are stored here; reading every history's config is put off until lookupDevice
        // first touches that device.
        BHistoryDevice[ ] devices = db.listDevicesFromFile();
        
        int length = devices.length;
        synchronized(byDevice)
        {
            for(int i = 0; i < length; ++i)
                byDevice.put(devices[i].getDeviceName(), INIT);
        }
    }
    
    /**
      * Get a Cursor for the entire history database. The Cursor will be order 
      * by device.
      */
    public Cursor cursor()
    {
        return new AllCursor(db, this);
    }
    
    /**
      * Get a Cursor over all the histories for a specific device.
      */
    public Cursor cursor(BHistoryDevice device)
    {
        return new DeviceCursor(db, this, device);
    }
    
    /**
      * Get the BHistoryConfig for a history. Null is returned if the history
      * does not exist.
      */
    public BHistoryConfig get(BHistoryId id)
    {
        // Passing false means an unknown device gives null rather than an empty entry, but a
        // device still marked INIT gets its histories read from file now.
        HashMap devMap = lookupDevice(id.getDeviceName(), false);
        if ( devMap == null )
            return null;
        synchronized(devMap)
        {
            return (BHistoryConfig)devMap.get(id);
        }
    }
    
    /**
      * Returns true if a device of the specified name exists.
      */
    public boolean deviceExists(String deviceName)
    {
        synchronized(byDevice)
        {
            if ( byDevice.get(deviceName) != null )
                return true;
        }
        return false;
    }
    
    /**
      * Get a snapshot of all devices in the database.
      */
    public BHistoryDevice[ ] listDevices(boolean sorted)
    {
        BHistoryDevice[ ] devices = null;
        String[ ] keys = null;
        synchronized(byDevice)
        {
            // Keys are copied under the lock so the devices can be built and sorted without
            // holding byDevice.
            keys = (String[])byDevice.keySet().toArray(new String[byDevice.size()]);
        }
        
        int length = keys.length;
        devices = new BHistoryDevice[length];
        for(int i = 0; i < length; ++i)
            devices[i] = new BHistoryDevice(db, keys[i]);
        
        if ( sorted )
            SortUtil.sort(devices, devices, devNameComparator);
        
        return devices;
    }
    
    /**
      * Remove a device from the database.
      */
    public void removeDevice(String deviceName)
    {
        synchronized(byDevice)
        {
            // The lock is already held here; this nested call takes it again, which Java allows
            // because monitors are reentrant.
            if ( deviceExists(deviceName) )
                byDevice.remove(deviceName);
        }
    }
    
    /**
      * Get a snapshot of all histories for a specific device.
      */
    public BIHistory[ ] listHistories(BHistoryDevice device, boolean sorted)
    {
        HashMap devMap = lookupDevice(device.getDeviceName(), false);
        if ( devMap == null )
            return NONE;
        BHistoryConfig[ ] cfgs = null;
        synchronized(devMap)
        {
            // The configs are copied under the device lock, so a concurrent add or remove cannot
            // break the copy; the returned histories are a snapshot.
            cfgs = (BHistoryConfig[ ])devMap.values().toArray(new BHistoryConfig[devMap.size()]);
        }
        
        int length = cfgs.length;
        BIHistory[ ] histories = new BIHistory[length];
        for(int i = 0; i < length; ++i)
            histories[i] = new BLocalDbHistory(db, cfgs[i].getId());
            
        if ( sorted )
            SortUtil.sort(histories, histories, histNameComparator);
            
        return histories;
    }
    
    /**
      * Add a new history to the collection.
      */
    public void add(BHistoryId historyId, BHistoryConfig cfg)
    {
        // Passing true means a device not yet known is created, and any histories already on file
        // for it are loaded, before cfg is stored.
        HashMap devMap = lookupDevice(historyId.getDeviceName(), true);
        if ( devMap == null )
            return;
        synchronized(devMap)
        {
            // A second add with the same id replaces the earlier config, so add and update behave
            // the same here.
            devMap.put(historyId, cfg);        
        }
    }
    
    /**
      * Update an existing history's configuration.
      */
    public void update(BHistoryId historyId, BHistoryConfig cfg)
    {
        HashMap devMap = lookupDevice(historyId.getDeviceName(), true);
        if ( devMap == null )
            return;

        synchronized(devMap)
        {
            devMap.put(historyId, cfg);
        }
    }
    
    /**
      * Remove an existing history.
      */
    public void remove(BHistoryId historyId)
    {
        // Passing false keeps a remove for an unknown device from creating an empty entry for it.
        HashMap devMap = lookupDevice(historyId.getDeviceName(), false);
        if ( devMap == null )
            return;
            
        synchronized(devMap)
        {
            devMap.remove(historyId);
        }
    }
        
    /**
      * Get the HashMap for all histories of a device. Create if necessary.
      */
    @SuppressWarnings("unchecked")
    private final HashMap lookupDevice(String deviceName, boolean create)
    {
        // The file is read outside the byDevice lock so a slow load does not block other devices.
        // Two threads may therefore load the same device at once; the second check below keeps
        // whichever map was stored first.
        Object obj = null;
        HashMap devMap = null;
        synchronized(byDevice)
        {
            obj = byDevice.get(deviceName);
            
            // Not a device in this database
            if ( obj == null && !create )
                return null;
            
            // Either still in initialized state or device doesn't exist.
            if ( obj == null || obj == INIT )
            {
                devMap = new HashMap();
            }
            
            // The histories for the device were already cached.
            else
                return (HashMap)obj;
        }
        
        // Enumerate all histories in this device and add them to devMap
        BHistoryDevice device = new BHistoryDevice(db, deviceName);
        // A history whose config cannot be read, or that would go past the global history limit,
        // is logged and left out; the rest are still loaded.
        BIHistory[ ] histories = db.listHistoriesFromFile(device);
                       
        BHistoryConfig cfg = null;
        for(int i = 0; i < histories.length; ++i)
        {
            try
            {
                cfg = histories[i].getConfig();
                // The global count is raised once for each history loaded here. If a parallel load
                // loses the race, its map is thrown away, but the counts it added are not given
                // back.
                if( !Metrics.incrementHistory())
                {
                    String s = "Exceeded Global Capacity history limit.";
                    BHistoryDatabase.log.error(s);
                    throw new HistoryException(s);
                }
                devMap.put(histories[i].getId(), cfg);
            }
            catch(Exception e)
            {
                BHistoryDatabase.log.error("Cannot get configuration for history: " + histories[i].getId(), e);
            }
        }
        
        // Add the new device HashMap to byDevice
        synchronized(byDevice)
        {
            // The map is checked again because another thread may have stored a loaded map while
            // this one was reading from file.
            obj = byDevice.get(deviceName);
            
            // Someone else has initialized the device.
            if ( obj != null && obj != INIT )
                devMap = (HashMap)obj;
            
            // Either still in initialized state or device doesn't exist.
            else
                byDevice.put(deviceName, devMap);
        }
        return devMap;
    }
    
    /**
      * Cursor iterating all histories in the space.
      */
    private static class AllCursor
        implements Cursor
    {
        public AllCursor(BHistorySpace space, ConfigIndex index)
        {
            done = false;
            this.space = space;
            this.index = index;
        }
        
        public Context getContext()
        {
            return null;
        }
        
        public BObject get()
        {
            if ( done )
                throw new IllegalStateException("No more elements.");
            else if ( current == null )
                throw new IllegalStateException("get() before next()");
            
            return cfg;
        }
        
        public boolean next()
        {
            if ( done )
                return false;
                
            // The device list is taken lazily on the first next() and then kept, so devices added
            // later are not visited. Each device's iterator runs over a copy of its map taken
            // under the lock.
            if ( current == null )
            {
                devices = space.listDevices();
                if ( devices.length == 0 )
                    return toEnd();
                deviceIndex = 0;
                HashMap devMap = index.lookupDevice(devices[deviceIndex].getDeviceName(), false);
                if ( devMap == null )
                    current = (new HashMap()).values().iterator();
                else
                {
                    synchronized(devMap)
                    {
                        current = new ArrayList(devMap.values()).iterator();
                    }
                }
                
            }
            
            // This loop skips devices with no histories, and devices removed since the list was
            // taken, until one with a history turns up or the list runs out.
            while(!current.hasNext())
            {
                ++deviceIndex;
                if ( deviceIndex == devices.length )
                    return toEnd();
                    
                HashMap devMap = index.lookupDevice(devices[deviceIndex].getDeviceName(), false);
                if ( devMap == null )
                    current = (new HashMap()).values().iterator();
                else
                {
                    synchronized(devMap)
                    {
                        current = new ArrayList(devMap.values()).iterator();
                    }
                }
            }
            
            cfg = (BHistoryConfig)current.next();
            return true;
        }
            
        public boolean nextComponent()
        {
            return next();
        }
        
        public boolean next(Class c)
        {
            // The cursor only yields BHistoryConfig, so asking for any other type ends the
            // iteration rather than skipping items.
            if ( !c.isAssignableFrom(BHistoryConfig.class) )
                return toEnd();
                
            return next();
        }
        
        private final boolean toEnd()
        {
            done = true;
            devices = null;
            return false;
        }
        
        private boolean done;
        private BHistoryConfig cfg;
        private BHistorySpace space;
        private ConfigIndex index;
        private BHistoryDevice[ ] devices;
        private Iterator current;
        private int deviceIndex;
    }
    
    /**
      * Cursor iterating all histories of a single device
      */
    private static class DeviceCursor
        implements Cursor
    {
        public DeviceCursor(BHistorySpace space, ConfigIndex index, BHistoryDevice device)
        {
            done = false;
            this.space = space;
            this.index = index;
            this.device = device;
        }
        
        public Context getContext()
        {
            return null;
        }
        
        public BObject get()
        {
            if ( done )
                throw new IllegalStateException("No more elements.");
            else if ( iterator == null )
                throw new IllegalStateException("get() before next()");
            
            return cfg;
        }
        
        public boolean next()
        {
            if ( done )
                return false;
            
            if ( iterator == null)
            {
                // An unknown device gives an empty cursor. The iterator then walks a copy of the
                // map taken under the lock, just as in AllCursor.
                HashMap devMap = index.lookupDevice(device.getDeviceName(), false);
                if ( devMap == null )
                {
                    done = true;
                    return false;
                }
                else
                {
                    synchronized(devMap)
                    {
                        iterator = new ArrayList(devMap.values()).iterator();
                    }
                }
            }
            
            if ( ! iterator.hasNext() )
            {
                done = true;
                return false;
            }
            
            cfg = (BHistoryConfig)iterator.next();
            return true;
        }
            
        public boolean nextComponent()
        {
            return next();
        }
        
        public boolean next(Class c)
        {
            if ( !c.isAssignableFrom(BHistoryConfig.class) )
            {
                done = true;
                return false;
            }
            return next();
        }
        
        private boolean done;
        private BHistoryConfig cfg;
        private BHistorySpace space;
        private ConfigIndex index;
        private BHistoryDevice device;
        private Iterator iterator;
    }
    
    /**
      * Sort devices by name
      */
    private static class DeviceNameComparator 
        implements Comparator
    {
        public int compare(Object a, Object b)
        {
            BHistoryDevice devA = (BHistoryDevice)a;
            BHistoryDevice devB = (BHistoryDevice)b;
            return devA.getDeviceName().compareTo(devB.getDeviceName());
        }

        public boolean equals(Object obj)
        {
            return obj instanceof DeviceNameComparator;
        }
    }
    
    /**
      * Sort histories by name
      */
    private static class HistoryNameComparator 
        implements Comparator
    {
        public int compare(Object a, Object b)
        {
            BIHistory histA = (BIHistory)a;
            BIHistory histB = (BIHistory)b;
            // A null context is passed, so histories are ordered by their default display names.
            return histA.getNavDisplayName(null).compareTo(histB.getNavDisplayName(null));
        }

        public boolean equals(Object obj)
        {
            return obj instanceof HistoryNameComparator;
        }
    }

    private BLocalHistoryDatabase db;
    private HashMap byDevice;
    private static Comparator devNameComparator 
      = new DeviceNameComparator( );
    private static Comparator histNameComparator 
      = new HistoryNameComparator( );
    private final static Object INIT = new Object();
    private final static BIHistory[ ] NONE = new BIHistory[0];
}
