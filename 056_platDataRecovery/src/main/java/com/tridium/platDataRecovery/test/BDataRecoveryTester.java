/*
 * Drives repeated writes into the data recovery service so its behaviour can be exercised. run
 * reads every setting from the arguments property, leases the service, then for a set number of
 * iterations picks a key and payload and calls append or update with itself as the source, pausing
 * one second between writes. The same arguments supply the ord this source reports for its
 * session, while the restore callbacks do no work.
 */
package com.tridium.platDataRecovery.test;

import com.tridium.platDataRecovery.BDataRecoveryService;

import java.util.Iterator;
import java.util.Random;

import javax.baja.dataRecovery.BIDataRecoverySource;
import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BBlob;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDataRecoveryTester
  extends BComponent
  implements BIDataRecoverySource, Runnable
{

////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  public BDataRecoveryTestArguments getArguments() { return (BDataRecoveryTestArguments)get(arguments); }
  public void setArguments(BDataRecoveryTestArguments v) { set(arguments,v,null); }
  
  /**
   * Slot:arguments
   * This consists of the various arguments for the 
   * testing of the DataRecoveryService
   */
  public static final Property arguments = newProperty(0, new BDataRecoveryTestArguments(),null);
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////


  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRecoveryTester.class);

////////////////////////////////////////////////////////////////
// Runnable
////////////////////////////////////////////////////////////////

  /**
   * Main run method for helping to test data recovery use cases.
   */
  public void run()
  {
    log.message("Starting data recovery test");
    try
    {
      BDataRecoveryTestArguments args = getArguments();
      // When both the random and empty flags are set, the random payload wins and the empty branch
      // below is never reached; with neither flag set, the configured payload is reused unchanged
      // on every iteration.
      boolean pluidPerIteration = args.getRandomPayload();
      boolean empty = args.getEmptyPayload();
      byte[] payload = args.getPayload().getBytes();
      Random rand = new Random();
      
      boolean keyPerIteration = args.getRandomKey();
      String key = args.getKey();
      Random rand2 = new Random();
      BBlob blobKey = BBlob.make(key.getBytes());
      BDataRecoveryAction action = args.getAction();
      
      int loops = args.getTestLoopIterations();
      BDataRecoveryService drs = (BDataRecoveryService)Sys.getService(BDataRecoveryService.TYPE);
      // The service is leased for Integer.MAX_VALUE before any write is made.
      drs.lease(Integer.MAX_VALUE);
      while (loops > 0)
      {
        //Change the blobKey key here if necessary
        if (keyPerIteration)
        {
          // A fresh key is the decimal text of a random int from 0 to Integer.MAX_VALUE - 1, for
          // example "48213", so keys can still repeat across iterations.
          blobKey = BBlob.make(String.valueOf(rand2.nextInt(Integer.MAX_VALUE)).getBytes());
        }
        
        if (pluidPerIteration)
        {
          //Change the payload here
          StringBuffer sb = new StringBuffer(Long.toString(Math.abs(rand.nextLong())+1, 36));
          // reps runs from 0 to 9, so each payload joins 1 to 10 base-36 chunks.
          int reps = rand.nextInt(10);
          for (int i = 0; i < reps; i++)
            sb.append(Long.toString(Math.abs(rand.nextLong())+1, 36));
          payload = sb.toString().getBytes();
        }
        else if(empty)
        {
          payload = new byte[0];
        }
        
        // The count drops before the write, so the check below skips the pause after the last
        // write; 3 loops give three writes and two one-second pauses, and a count of zero or less
        // skips the loop entirely.
        loops--;
        // Any action other than append or update writes nothing, but the iteration still counts
        // and still pauses.
        if (action.equals(BDataRecoveryAction.append))
        {
          
          drs.append(this, blobKey, payload);
        }
        else if (action.equals(BDataRecoveryAction.update))
        {
          drs.update(this, blobKey, payload);
        }
        if(loops >= 1)
        {
          Thread.sleep(1000);
        }
      }
    }
    catch (InterruptedException e)
    {
      // An interrupt during a pause abandons the remaining iterations, and the finish message
      // below is still logged.
      log.error("InterruptedException during testing: ", e);
    }
    log.message("Finished data recovery test");
  }

////////////////////////////////////////////////////////////////
// BIDataRecoverySource
////////////////////////////////////////////////////////////////
  
  public BOrd getOrdInSession()
  {
    return getArguments().getSourceOrd();
  }

  public void dataRecoverySpy(SpyWriter sw, Iterator iter) //For spying on the source
  {
  }

  public boolean dataRecoveryRestore(IDataRecoveryRecord rec)
  {
    // Returns false for every record without reading it.
    return false;
  }

  public void dataRecoveryRestoreComplete() // Restore is complete
  {
    
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final Log log = Log.getLog("platDataRecovery.test");

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////
  
  /**
   * Default no-arg constructor not supported
   * @throws UnsupportedOperationException Not supported
   */
  public BDataRecoveryTester()
    throws UnsupportedOperationException
  {
    // An instance can only be built through the constructor that takes arguments.
    throw new UnsupportedOperationException();
  }

  public BDataRecoveryTester(BDataRecoveryTestArguments args)
  {
    setArguments(args);
  }

}
