/*
 * Walks every history of a database device by device, yielding each history's BHistoryId. The
 * device list is read once on the first next(), and each device's histories are listed only when
 * that device is reached; deviceIndex and historyIndex mark the position. get() returns null
 * before the first next() and after the end.
 */
package com.tridium.history.db;

import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BIHistory;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * LocalDbCursor is a Cursor used for iterating a space,
 * the items are BHistoryId.
 */
public class LocalDbCursor
  implements Cursor
{
  public LocalDbCursor(BHistoryDatabase db, Context context)
  {
    done = false;
    this.db = db;
    this.context = context;
  }

  public Context getContext() { return this.context; }

  public boolean next()
  {
    if( done ) return false;
    if( devices == null )
    {
      devices = db.listDevices();
      deviceIndex = 0;
      if ( deviceIndex == devices.length )
      {
        done = true;
        return false;
      }
      
      histories = db.listHistories( devices[deviceIndex] );
      // Starting at -1 lets the increment below land on index 0.
      historyIndex = -1;
    }
    ++historyIndex;
    
    // Moves past devices with no histories left; if the first device has none, -1 becomes 0, which
    // equals length 0, and the next device starts at 0.
    while( deviceIndex < devices.length && historyIndex == histories.length )
    {
     deviceIndex++;
      
      if ( deviceIndex != devices.length )
      {
        histories = db.listHistories( devices[deviceIndex] );
        historyIndex = 0;
      }
    
    }
    
    if ( deviceIndex == devices.length )
    {
      done = true;
      current = null;
      return false;
    }

    current = histories[historyIndex].getId();
    return true;
  }

  /**
   * Items are ids, not components, so this always ends the cursor.
   */
  public boolean nextComponent()
  {
    done = true;
    current = null;
    return false;
  }

  public boolean next( Class type )
  {
    if( type.isAssignableFrom( BHistoryId.class ) )
    {
      return next();
    }

    done = true;
    current = null;
    return false;
  }

  public BObject get() { return current; }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private BHistoryDatabase db;
  private Context context;
  private boolean done;
  private BHistoryDevice[ ] devices;
  private int deviceIndex;
  private BIHistory[ ] histories;
  private int historyIndex;
  private BHistoryId current;
}
