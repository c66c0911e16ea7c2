// Stands in for a part this project does not ship (javax.baja.serial).
package javax.baja.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSerialPortPairService is a serial service whose ports are each the near
 * end of a pair of connected ends, for device stand-ins on the far end: what
 * one end writes, the other end reads. Pairs are made by port name with
 * addPortPair, which hands back the far end; a port has one owner at a time.
 */
public class BSerialPortPairService
  extends BComponent
  implements BISerialService, BIService
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialPortPairService.class);

  public Type[] getServiceTypes() { return new Type[] { BISerialService.TYPE }; }
  public void serviceStarted() {}
  public void serviceStopped() {}

  /** The far end of the pair of the port name, made on the first call. */
  public synchronized End addPortPair(String portName)
  {
    Pair p = pairs.get(portName);
    if (p == null) pairs.put(portName, p = new Pair());
    return p.far;
  }

  public synchronized BISerialPort openPort(String portName, String owner)
    throws PortNotFoundException, PortDeniedException
  {
    Pair p = pairs.get(portName);
    if (p == null) throw new PortNotFoundException(portName + " is not a valid port");
    if (p.owner != null) throw new PortDeniedException(portName + " is owned by " + p.owner);
    p.owner = owner;
    p.near = new End(p.toNear, p.toFar);
    return new BPairedSerialPort(this, portName, owner, p.near);
  }

  public synchronized String[] getPortNames() { return pairs.keySet().toArray(new String[pairs.size()]); }

  public synchronized String getCurrentOwner(String portName)
    throws PortNotFoundException
  {
    Pair p = pairs.get(portName);
    if (p == null) throw new PortNotFoundException(portName + " is not a valid port");
    return p.owner == null ? "none" : p.owner;
  }

  public int getMinTimeout() { return 10; }

  /** The port is free again; reads of its closed end fail. */
  synchronized void release(String portName)
  {
    Pair p = pairs.get(portName);
    p.owner = null;
    p.near.closed = true;
    synchronized (p.toNear) { p.toNear.notifyAll(); }
  }

  /**
   * One end of a pair: its input reads what the other end writes, waiting
   * at most the receive timeout (then -1) when one is set.
   */
  public static class End
  {
    End(Pipe in, Pipe out) { this.in = in; this.out = out; }

    public InputStream getInputStream() { return input; }
    public OutputStream getOutputStream() { return output; }

    /** Reads wait at most millis for data (0: until data comes). */
    public void setReceiveTimeout(int millis) { timeout = millis; }
    public int getReceiveTimeout() { return timeout; }

    final Pipe in, out;
    volatile int timeout;
    volatile boolean closed;

    private final InputStream input = new InputStream()
    {
      public int read() throws IOException
      {
        synchronized (in)
        {
          long end = System.currentTimeMillis() + timeout;
          while (in.bytes.length() == 0)
          {
            if (closed) throw new IOException("port closed");
            long left = timeout == 0 ? 0 : end - System.currentTimeMillis();
            if (timeout != 0 && left <= 0) return -1;
            try { in.wait(left); } catch (InterruptedException e) { throw new IOException(e.toString()); }
          }
          int b = in.bytes.charAt(0);
          in.bytes.deleteCharAt(0);
          return b;
        }
      }
    };

    private final OutputStream output = new OutputStream()
    {
      public void write(int b) throws IOException
      {
        if (closed) throw new IOException("port closed");
        synchronized (out) { out.bytes.append((char)(b & 0xff)); out.notifyAll(); }
      }
    };
  }

  /** The bytes on their way to one end. */
  static class Pipe { final StringBuilder bytes = new StringBuilder(); }

  static class Pair
  {
    final Pipe toNear = new Pipe(), toFar = new Pipe();
    final End far = new End(toFar, toNear);
    End near;
    String owner;
  }

  private final LinkedHashMap<String, Pair> pairs = new LinkedHashMap<>();
}
