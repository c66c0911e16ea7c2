/*
 * Options host that holds the MIB loading settings: auto-loaded MIB names, MIB directories, the
 * local and last MIB file names and the local MIB enterprise number. getDefault loads the options
 * once through BOptions.load and caches them in a static field, so every caller then shares one
 * instance.
 */
package com.tridium.snmp.ui;

import com.tridium.snmp.datatypes.BStringArray;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BOptions;

/**
 * This is the options host used to hold the MIB loading options.
 *
 */
public class BSnmpAutoMibOptions extends BOptions
{
    /**
     * The two arrays start empty and the two file names start as empty strings; each setter passes
     * a null context.
     */
    public static final Property autoLoadedMibs       = newProperty(0, new BStringArray(), null);
    public static final Property mibDirectories       = newProperty(0, new BStringArray(), null);
    public static final Property localMibFile         = newProperty(0, "", null);
    public static final Property lastMibFile          = newProperty(0, "", null);
    public static final Property localMibEnterprise   = newProperty(0, 4131, null);

    
    public BStringArray getAutoLoadedMibs() { return (BStringArray)get(autoLoadedMibs); }
    public void setAutoLoadedMibs(BStringArray a) { set(autoLoadedMibs, a, null); }

    public BStringArray getMibDirectories() { return (BStringArray)get(mibDirectories); }
    public void setMibDirectories(BStringArray a) { set(mibDirectories, a, null); }

    public String getLocalMibFile() { return getString(localMibFile); }
    public void setLocalMibFile(String localMib) { setString(localMibFile, localMib, null); }

    public String getLastMibFile() { return getString(lastMibFile); }
    public void setLastMibFile(String localMib) { setString(lastMibFile, localMib, null); }

    public int getLocalMibEnterprise() { return getInt(localMibEnterprise); }
    public void setLocalMibEnterprise(int i) { setInt(localMibEnterprise, i, null); }
    
    public Type getType() { return TYPE; }
    public static BSnmpAutoMibOptions getDefault()
    {
        // Only the first call loads the options; later calls return the cached object, so a
        // setter's change is seen by every caller.
        if (options == null)
        {
            options = (BSnmpAutoMibOptions)load(TYPE);
        }
        return options;
    }
    
    private static BSnmpAutoMibOptions options;

    public static final Type TYPE = Sys.loadType(BSnmpAutoMibOptions.class);
}
