package javax.baja.timesync;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

import javax.baja.log.Log;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * A TimeSyncClient is used to communicate with a local or remote 
 * RFC 868 time server.
 *
 */
public class BTimeSyncClient extends BComponent
  implements BIStatus
{
  
////////////////////////////////////////////////////////////////
// Property "serverName"
///////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>serverName</code> property.
   * @see javax.baja.timesync.BTimeSyncClient#getServerName
   * @see javax.baja.timesync.BTimeSyncClient#setServerName
   */
  public static final Property serverName = newProperty(8, "localhost", null); 

  /** Getter method for <code>serverName</code> property. */
  public String getServerName() { return getString(serverName); }
  /** Setter method for <code>serverName</code> property. */
  public void setServerName(String v) { setString(serverName, v, null); }
    
////////////////////////////////////////////////////////////////
// Property "serverPort"
///////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>serverPort</code> property.
   * @see javax.baja.timesync.BTimeSyncClient#getServerPort
   * @see javax.baja.timesync.BTimeSyncClient#setServerPort
   */
  public static final Property serverPort = newProperty(0, 37, null); 

  /** Getter method for <code>serverPort</code> property. */
  public int getServerPort() { return getInt(serverPort); }
  /** Setter method for <code>serverPort</code> property. */
  public void setServerPort(int v) { setInt(serverPort, v, null); }
    
////////////////////////////////////////////////////////////////
// Property "retries"
///////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>retries</code> property.
   * @see javax.baja.timesync.BTimeSyncClient#getRetries
   * @see javax.baja.timesync.BTimeSyncClient#setRetries
   */
  public static final Property retries = newProperty(0, 5, null); 

  /** Getter method for <code>retries</code> property. */
  public int getRetries() { return getInt(retries); }
  /** Setter method for <code>retries</code> property. */
  public void setRetries(int v) { setInt(retries, v, null); }
    
////////////////////////////////////////////////////////////////
// Property "timeout"
///////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>timeout</code> property.
   * @see javax.baja.timesync.BTimeSyncClient#getTimeout
   * @see javax.baja.timesync.BTimeSyncClient#setTimeout
   */
  public static final Property timeout = newProperty(0, 250, BFacets.make("units", BUnit.getUnit("millisecond"))); 

  /** Getter method for <code>timeout</code> property. */
  public int getTimeout() { return getInt(timeout); }
  /** Setter method for <code>timeout</code> property. */
  public void setTimeout(int v) { setInt(timeout, v, null); }
    
////////////////////////////////////////////////////////////////
// Property "status"
///////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>status</code> property.
   * @see javax.baja.timesync.BTimeSyncClient#getStatus
   * @see javax.baja.timesync.BTimeSyncClient#setStatus
   */
  public static final Property status = newProperty(11, BStatus.ok, null); 

  /** Getter method for <code>status</code> property. */
  public BStatus getStatus() { return (BStatus)get(status); }
  /** Setter method for <code>status</code> property. */
  public void setStatus(BStatus v) { set(status, v, null); }
    
////////////////////////////////////////////////////////////////
// Property "faultCause"
///////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>faultCause</code> property.
   * @see javax.baja.timesync.BTimeSyncClient#getFaultCause
   * @see javax.baja.timesync.BTimeSyncClient#setFaultCause
   */
  public static final Property faultCause = newProperty(11, "", null); 

  /** Getter method for <code>faultCause</code> property. */
  public String getFaultCause() { return getString(faultCause); }
  /** Setter method for <code>faultCause</code> property. */
  public void setFaultCause(String v) { setString(faultCause, v, null); }
    
////////////////////////////////////////////////////////////////
// Property "pollDelta"
///////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>pollDelta</code> property.
   * @see javax.baja.timesync.BTimeSyncClient#getPollDelta
   * @see javax.baja.timesync.BTimeSyncClient#setPollDelta
   */
  public static final Property pollDelta = newProperty(11, BRelTime.DEFAULT, null); 

  /** Getter method for <code>pollDelta</code> property. */
  public BRelTime getPollDelta() { return (BRelTime)get(pollDelta); }
  /** Setter method for <code>pollDelta</code> property. */
  public void setPollDelta(BRelTime v) { set(pollDelta, v, null); }
    
////////////////////////////////////////////////////////////////
// Property "pollLocalTime"
///////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>pollLocalTime</code> property.
   * @see javax.baja.timesync.BTimeSyncClient#getPollLocalTime
   * @see javax.baja.timesync.BTimeSyncClient#setPollLocalTime
   */
  public static final Property pollLocalTime = newProperty(11, BAbsTime.NULL, null); 

  /** Getter method for <code>pollLocalTime</code> property. */
  public BAbsTime getPollLocalTime() { return (BAbsTime)get(pollLocalTime); }
  /** Setter method for <code>pollLocalTime</code> property. */
  public void setPollLocalTime(BAbsTime v) { set(pollLocalTime, v, null); }
    
////////////////////////////////////////////////////////////////
// Property "pollServerTime"
///////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>pollServerTime</code> property.
   * @see javax.baja.timesync.BTimeSyncClient#getPollServerTime
   * @see javax.baja.timesync.BTimeSyncClient#setPollServerTime
   */
  public static final Property pollServerTime = newProperty(11, BAbsTime.NULL, null); 

  /** Getter method for <code>pollServerTime</code> property. */
  public BAbsTime getPollServerTime() { return (BAbsTime)get(pollServerTime); }
  /** Setter method for <code>pollServerTime</code> property. */
  public void setPollServerTime(BAbsTime v) { set(pollServerTime, v, null); }
    
////////////////////////////////////////////////////////////////
// Property "pollRoundtrip"
///////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>pollRoundtrip</code> property.
   * @see javax.baja.timesync.BTimeSyncClient#getPollRoundtrip
   * @see javax.baja.timesync.BTimeSyncClient#setPollRoundtrip
   */
  public static final Property pollRoundtrip = newProperty(11, BRelTime.DEFAULT, null); 

  /** Getter method for <code>pollRoundtrip</code> property. */
  public BRelTime getPollRoundtrip() { return (BRelTime)get(pollRoundtrip); }
  /** Setter method for <code>pollRoundtrip</code> property. */
  public void setPollRoundtrip(BRelTime v) { set(pollRoundtrip, v, null); }
    

  //////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////
  //  No defined actions
  //////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////
   

  //////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////
  //  No defined topics
  //////////////////////////////////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BTimeSyncClient.class);

  /**
   * Get this object's type.
   */
  public Type getType() { return TYPE; }

  /**
   * Get the icon for the client.
   */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("connection.png");
  
  /**
   * A client can only be placed under a BTimeSyncService, because the service polls its children.
   */
  public boolean isParentLegal(BComponent parent) 
  {
    return parent instanceof BTimeSyncService;
  }
 
  /**
   * Mirrors the service's enabled state onto this client's status. It returns early when nothing
   * would change, so no needless property event is fired.
   */
  protected void serviceDisabled(boolean b) 
  {
    BStatus s = getStatus();
    if (s.isDisabled() == b) return;
    setStatus(BStatus.makeDisabled(s, b));
  }
 
  /**
   * Sends one datagram per attempt and waits up to the timeout for a 4-byte reply, so with 5
   * retries and 250 ms a silent server costs about 1.25 s. Returns null after all attempts time
   * out, and rethrows any other IOException after setting fault status. A retries value of zero or
   * less sends nothing and reports no response.
   */
  public Report poll() throws IOException
  {
    Report report = null;
    // The status is read once here, so every fault update below starts from it and keeps its other
    // bits, such as disabled.
    BStatus status = getStatus();
    DatagramSocket socket = null;
    try
    {
      // The request content is not checked by the server side of this protocol; a single byte is
      // enough to prompt a reply.
      byte[] out = new byte[1];
      
      InetAddress address = InetAddress.getByName(getServerName());
      DatagramPacket packet = new DatagramPacket(out, out.length, address, getServerPort());
      socket = new DatagramSocket();
      // The timeout property is in milliseconds and bounds each receive, not the whole poll.
      socket.setSoTimeout(getTimeout());
      
      for(int attempt = 0, max = getRetries(); attempt < max; attempt++)
        try
        {
          // send
          byte[] in = new byte[4];
          DatagramPacket inPacket = new DatagramPacket(in, in.length);
          long start = System.currentTimeMillis();
          socket.send(packet);
          // A timeout throws InterruptedIOException, which the inner catch logs before moving on
          // to the next attempt.
          socket.receive(inPacket);
          long end = System.currentTimeMillis();

          // only accept a reply from the configured server
          if (!address.equals(inPacket.getAddress()) || inPacket.getPort() != getServerPort())
            continue;

          // RFC 868 seconds since 1900, converted to ms since 1970
          long serverTime = ((0xFF & in[0]) << 24) + ((0xFF & in[1]) << 16) + ((0xFF & in[2]) << 8) + (0xFF & in[3]);
          // Masking keeps the value as an unsigned 32-bit count, because the shift of the first
          // byte into bit 31 is done in int arithmetic and can come out negative.
          serverTime &= 0xFFFFFFFFL;
          // This turns the 1900-based seconds into 1970-based seconds. For example, 3913056000
          // minus 2208988800 gives 1704067200 s, which is 1704067200000 ms.
          serverTime -= BTimeSyncService.EPOCH_DELTA;
          serverTime *= 1000L;
          
          report = new Report();
          // Wall-clock milliseconds are used, so a clock change during the exchange distorts the
          // round trip.
          report.roundTrip = end - start;
          setPollRoundtrip(BRelTime.make(report.roundTrip));
          
          // The transit time is taken as half the round trip. The server time is moved forward by
          // it so that it lines up with the local end time.
          report.oneWayTrip = report.roundTrip / 2L;
          // With a 40 ms round trip, 20 ms is added to the server time. Because the server sends
          // whole seconds, the result can be up to one second early.
          report.serverTime = serverTime + report.oneWayTrip;
          setPollServerTime(BAbsTime.make(report.serverTime));
          
          report.myTime = end;
          setPollLocalTime(BAbsTime.make(report.myTime));
          
          // A positive delta means the local clock is behind the server. For example, a server
          // time of 1000500 against a local 1000000 gives +500 ms.
          report.delta = report.serverTime - report.myTime;
          setPollDelta(BRelTime.make(report.delta));
          
          // A successful reply clears only the fault bit; the disabled state is kept.
          setStatus(BStatus.makeFault(status, false));
          setFaultCause("");

          return report;
        }
        catch (InterruptedIOException e)
        {
          log.message(toPathString(), e);
        }
        
      // report error
      setStatus(BStatus.makeFault(status, true));
      setFaultCause("No response from server.");
      return null;
    }
    catch (IOException e)
    {
      log.error(toPathString(), e);
      setStatus(BStatus.makeFault(status, true));
      setFaultCause(e.toString());
      throw e;
    }
    finally
    {
      if (socket != null) socket.close();
    }
  }
        
  /**
   * Holds the results of one successful poll. All values are milliseconds, and myTime and
   * serverTime count from 1970.
   */
  public static class Report
  {
    public void dump()
    {
      System.out.println("TimeReport");
      System.out.println("  roundTrip:  " + roundTrip + "ms");
      System.out.println("  oneWayTrip: " + oneWayTrip + "ms");
      System.out.println("  myTime:     " + new Date(myTime));
      System.out.println("  serverTime: " + new Date(serverTime));
      System.out.println("  delta:      " + delta + "ms");
    }
    
    public long roundTrip;
    public long oneWayTrip;
    public long myTime;
    public long serverTime;
    public long delta;
    
  }  
    
  private static Log log = BTimeSyncService.log;
}
