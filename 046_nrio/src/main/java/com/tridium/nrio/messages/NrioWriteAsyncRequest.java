package com.tridium.nrio.messages;

import com.tridium.nrio.BIWritable;

import javax.baja.status.BStatusValue;
import javax.baja.util.ICoalesceable;

/**
 * NrioWriteAsyncRequest defines the request structure for
 * asyncronous NrioWrites.  These are "fire and forget" writes.
 */
public class NrioWriteAsyncRequest
  implements Runnable, ICoalesceable
{

  /** 
   * run method.  Calls "writeData" of the proxyExt.
   */  
  public void run()
  {
    if (proxyExt != null)
       proxyExt.writeData(out);
  }

  /**
   * Hashes on the proxyExt captured at construction, so requests for the same proxyExt share a
   * hash, matching equals.
   */
  public int hashCode()
  {
    return hashCode;
  }
  
  
  public boolean equals( Object object )
  {
    if( object instanceof NrioWriteAsyncRequest )
    {
      NrioWriteAsyncRequest request = (NrioWriteAsyncRequest) object;

      // Coalesce based on unique proxyExt reference
      //
      return ( this.proxyExt == request.proxyExt );
    }
    else
      return false;
  }
  
  /**
   * The request itself is the key, so queued requests for the same proxyExt coalesce through
   * equals and hashCode.
   */
  public Object getCoalesceKey()
  {
    return this;
  }
  
  /**
   * The newer request replaces the queued one, so only the latest value for a proxyExt gets
   * written.
   */
  public ICoalesceable coalesce( ICoalesceable other )
  {
    return other;
  }
  
  public String toString()
  {
    return "NrioWriteAsyncRequest (proxyExt=" + proxyExt + ", writeValue=" + out + ')';
  }
  
  public NrioWriteAsyncRequest( BIWritable proxyExt, BStatusValue out )
  {
    // Throws NullPointerException when proxyExt is null, so the null check in run is never reached
    // for objects built here.
    hashCode = proxyExt.hashCode();
    this.proxyExt = proxyExt;
    this.out = out;
  }
  
  private BIWritable proxyExt;
  private BStatusValue out;
  private int hashCode;
}
