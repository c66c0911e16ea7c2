/*
 * Records pending removals, updates and additions in three sets that never share an object, so a
 * caller can read the net change for each object. Each track method moves an object between the
 * sets according to where it already is, and throws IllegalStateException on an update after a
 * removal or an add after an update. Matching uses HashSet equality, and the getters return the
 * internal sets themselves.
 */
package com.tridium.eas.ui.dbconfig;

import java.util.HashSet;
import java.util.Set;

/**
 * Class to track modifications to data using three sets of data objects.
 */
public class Tracker
{
    private HashSet removedData = null;
    private HashSet updatedData = null;
    private HashSet addedData = null;

    public Tracker()
    {
        removedData = new HashSet();
        updatedData = new HashSet();
        addedData = new HashSet();
    }
    
    /**
     * Removing cancels any pending add or update. An object added and then removed is therefore
     * no longer tracked at all.
     */
    public void trackRemove( Object object )
    {
        // Example: update then remove moves the object from updated to removed.
        if ( !addedData.remove( object ) ) removedData.add( object );
        updatedData.remove( object );
    }
    
    public void trackUpdate( Object object )
    {
        if ( removedData.contains( object ) )
            throw new IllegalStateException( "attempted to update data "
                                             + "to a tracker that's already "
                                             + "considered to be removed" );
        
        // Updating an object still in the added set changes nothing, because the add already
        // covers it.
        if ( !addedData.contains( object ) ) updatedData.add( object );
    }

    public void trackAdd( Object object )
    {
        // Removed and then re-added becomes an update, since the net effect on an existing object
        // is a change.
        if ( removedData.contains( object ) )
        {
            removedData.remove( object );
            updatedData.add( object );
        }
        else if ( updatedData.contains( object ) )
        {
            throw new IllegalStateException( "attempted to add data "
                                             + "to a tracker that's already "
                                             + "considered to be an update" );
        }
        else // data isn't currently tracked
            addedData.add( object );
    }
    
    /**
     * Empties all three sets so tracking starts again with no pending changes.
     */
    public void clear()
    {
        removedData.clear();
        updatedData.clear();
        addedData.clear();
    }
    
    /**
     * The returned sets are live, so changes to them alter the tracker's state.
     */
    public Set getRemovedData()
    {
        return removedData;
    }

    public Set getUpdatedData()
    {
        return updatedData;
    }

    public Set getAddedData()
    {
        return addedData;
    }
}
