/*
 * Serializes an Xfl800 configuration record as one active enum property followed by a property
 * list chosen by the subclass, and offers a round-trip test. A subclass names the enum property
 * and maps its value to display properties; by default the same list is serialized. The runTest
 * action creates two result arrays, forces a write and then a read on the parent network config,
 * and triggers testResult. testResult compares the recorded writes with the recorded reads
 * position by position and then clears the arrays. Both test actions are posted asynchronously
 * through the LonWorks network service.
 */
package com.tridium.lonHoneywellXfl800;

import javax.baja.log.Log;
import javax.baja.lonworks.BLonNetwork;
import javax.baja.lonworks.BNetworkConfig;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;
import javax.baja.lonworks.londata.BLonData;
import javax.baja.lonworks.londata.BLonEnum;
import javax.baja.sys.Action;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * Abstract base class for Xfl800 configuration data.
 *
 */
public abstract class BXfl800Config extends BLonData
{

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////
  public static final Action runTest = newAction(20, null);
  public void runTest() { invoke(runTest, null, null); }

  public static final Action testResult = newAction(20, null);
  public void testResult() { invoke(testResult, null, null); }

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BXfl800Config.class);

//////////////////////////////////////////////////////////////////////////
// Misc
//////////////////////////////////////////////////////////////////////////

  protected static final Property[] nullProps = new Property[0];

  public abstract Property getActiveLonEnumProperty();

  public abstract Property[] getActiveDisplayProperties(BLonEnum ble);

  protected Property[] getActiveProperties()
  {
    // By default the serialized list is whatever the subclass would display for the enum's current
    // value, so changing the enum changes the record layout.
    return getActiveDisplayProperties((BLonEnum) get(getActiveLonEnumProperty()));
  }

//////////////////////////////////////////////////////////////////////////
// LonNode
//////////////////////////////////////////////////////////////////////////

  protected int getTotalBytes() { return -1; }

  public final void toOutputStream(LonOutputStream out)
  {
    if(log.isTraceOn())
      log.trace(this.getType() + " toOutputStream: Active Lon Enum-> " + get(getActiveLonEnumProperty()));

    // The enum goes first because its value decides which properties follow, and fromInputStream
    // reads it back in the same position.
    primitiveToOutputStream(getActiveLonEnumProperty(), out);

    // The volatile field is read once so that a concurrent clear by doTestResult cannot turn it
    // null partway through this write.
    Array lastWrites=lastWriteArray;
    if (lastWrites!=null)
    {
      lastWrites.add(new Result(getActiveLonEnumProperty(), get(getActiveLonEnumProperty())));
    }

    Property[] props = getActiveProperties();
    int i=0;
    for(i = 0; i < props.length; i++)
    {
      primitiveToOutputStream(props[i], out);
      if(log.isTraceOn())
        log.trace(this.getType() + " toOutputStream: " + props[i].getName() + " -> " + get(props[i]));

      if (lastWrites!=null)
      {
        lastWrites.add(new Result(props[i], get(props[i])));
      }
    }

    // after writing out all needed bytes, write enough padding bytes to
    // reach the total length
    int total = getTotalBytes();
    // Pads with zero bytes only when the written data is shorter than the subclass total; the
    // default of -1 never pads. For example, a total of 10 with 7 bytes written adds 3 zeros.
    if(total > out.size())
    {
      int padding = total - out.size();
      for(i=0; i<padding; i++)
        out.write(0);
    }
  }

  public final void fromInputStream(LonInputStream in)
  {
    Property activeProp = getActiveLonEnumProperty();
    primitiveFromInputStream(activeProp, in);

    Array lastReads=lastReadArray;

    if (lastReads!=null)
    {
      lastReads.add(new Result(activeProp,get(activeProp)));
    }

    if(log.isTraceOn())
      log.trace(this.getType() + " fromInputStream -> " + get(activeProp));

    // The list is taken after the enum has been read, so it matches the incoming enum value. The
    // read order matches the write order, so test results line up index for index.
    Property[] props = getActiveProperties();
    int i=0;
    for(i = 0; i < props.length; i++)
    {
      primitiveFromInputStream(props[i], in);
      if(log.isTraceOn())
        log.trace(this.getType() + " fromInputStream: " + props[i].getName() + " -> " + get(props[i]));

      if (lastReads!=null)
      {
        lastReads.add(new Result(props[i], get(props[i])));
      }
    }
  }

//////////////////////////////////////////////////////////////////////////
// Test code
//////////////////////////////////////////////////////////////////////////

  public void doRunTest()
  {
    // The parent must be a network config; any other parent throws ClassCastException here.
    BNetworkConfig config = (BNetworkConfig)getParent();

    // A test starts only when none is running. Non-null arrays mean an earlier run has not yet
    // been finished by doTestResult.
    if ( lastReadArray==null && lastWriteArray==null)
    {
      lastReadArray = new Array(Result.class);
      lastWriteArray = new Array(Result.class);
      log.message("*** Starting Xfl800 Test ***");

      config.forceWrite();
      config.forceRead();

      testResult();
    }
    else
      log.error("Cannot run test. Already in progress!");
  }

  public void doTestResult() throws Exception
  {
    if ( lastReadArray==null || lastWriteArray==null )
    {
      log.error("Test not active. Please invoke 'runTest' Action instead!");
      return;
    }

    boolean success=true;
    // Entries are compared by position, property and value, so any extra, missing or reordered
    // entry counts as a failure.
    if ( lastReadArray.size() == lastWriteArray.size() )
    {
      log.message("Number of results for comparison: " + lastReadArray.size() );

      for ( int i=0; i < lastReadArray.size() ; i++ )
      {
        if ( !((Result) lastReadArray.get(i)).equals((Result)lastWriteArray.get(i)) )
        {
          log.message("Test failed: differing number of read and writes!");
          success=false;
        }
      }
    }
    else
    {
      log.message("Read Array Size: " + lastReadArray.size());
      log.message("Write Array Size: " + lastWriteArray.size());
      log.message("Test failed: differing number of read and writes!");
      success=false;
    }

    log.message( success ? "*** Test Success ***" : "*** Test Failed ***");
    log.message("*** Finished Xfl800 Test ***");
    // Clearing both arrays stops recording and lets runTest start again.
    lastReadArray=null;
    lastWriteArray=null;
  }

  /**
   * Records one property and its value as seen during a test write or read. Equality requires both
   * to match, and the hash combines the property name with the value's text.
   */
  private static class Result
  {

    private Result(Property p, BValue v)
    {
      prop=p;
      val=v;
    }

    public boolean equals(Object obj)
    {
      if ( obj == null ) return false;
      if ( !(obj instanceof Result)) return false;
      Result other = (Result)obj;

      return other.prop.equals(prop) && other.val.equals(val);
    }

    public int hashCode()
    {
      return (prop.getName() + val.toString()).hashCode();
    }

    private Property prop;
    private BValue val;
  }

////////////////////////////////////////////////////////////////
// Service dispatch
////////////////////////////////////////////////////////////////

  public IFuture post(Action action, BValue arg, Context cx)
  {
    // Test actions are queued asynchronously on the network service, and null is returned instead
    // of a future. All other actions use the default handling.
    if ( action==runTest || action==testResult )
    {
      BLonNetwork loni = (BLonNetwork)Sys.getService(BLonNetwork.TYPE);
      loni.postAsync(new Invocation(this,action,arg,cx));
      return null;
    }
    else
      return super.post(action,arg,cx);
  }

  /**
   * Non-null only while a test is active; toOutputStream and fromInputStream append to them
   * whenever they are set.
   */
  private volatile Array lastReadArray, lastWriteArray;

  /**
   * Logger for lonHoneywellXfl800
   */
  private static final Log log=Log.getLog("lonHoneywellXfl800");
}
