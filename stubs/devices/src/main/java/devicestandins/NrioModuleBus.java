// Stands in for devices this project does not ship: IO modules on an Nrio line.
package devicestandins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * NrioModuleBus is a line of IO modules on the far end of a serial port: it
 * reads the frames the Nrio network sends (SOH, length, transaction id,
 * address, type, status, data) and the module addressed answers, echoing the
 * transaction id. A module without a logical address answers only at the
 * unconfigured address 188: the discovery query (the one of lowest uid) and
 * setting its logical address; at its address it answers ping, reset, build
 * info, configuration, io status (58 bytes: 4 spare, the active AI map, 8 AI
 * values, the active DI map, the DI bits (a clear bit is on), 8 counters,
 * 0xff 0xff) and output writes. A silent module answers nothing.
 */
public class NrioModuleBus
{
  /** One module: its uid, type and logical address, its inputs and the outputs written to it. */
  public static class Module
  {
    Module(byte[] uid, int type) { this.uid = uid; this.type = type; }

    public final byte[] uid;
    public final int type;
    public volatile int address;
    public volatile boolean silent;
    /** Inputs: DI bits (bit 0 is input 1, set: on), AI raw values, counters. */
    public volatile int di;
    public final int[] ai = new int[8];
    public final long[] counts = new long[8];
    /** Outputs as last written: DO bits, AO raw values; the ui configuration bytes. */
    public volatile int doBits;
    public final int[] ao = new int[4];
    public volatile byte[] uiConfig = new byte[4];
  }

  public NrioModuleBus(InputStream in, OutputStream out)
  {
    this.in = in;
    this.out = out;
  }

  public synchronized Module addModule(byte[] uid, int type)
  {
    Module m = new Module(uid, type);
    modules.add(m);
    return m;
  }

  /** Answer on a thread of its own until the line closes. */
  public void start()
  {
    Thread t = new Thread("NrioModuleBus")
    {
      public void run()
      {
        try { while (true) handle(readFrame()); }
        catch (IOException e) { }
      }
    };
    t.setDaemon(true);
    t.start();
  }

  byte[] readFrame()
    throws IOException
  {
    int c;
    while ((c = read()) != 2) { }
    int len = read();
    byte[] f = new byte[len + 2];
    f[0] = 2;
    f[1] = (byte)len;
    for (int i = 0; i < len; ++i) f[2 + i] = (byte)read();
    return f;
  }

  private int read()
    throws IOException
  {
    int c;
    while ((c = in.read()) < 0) { }
    return c;
  }

  synchronized void handle(byte[] f)
    throws IOException
  {
    if (f.length < 6) return;
    int xid = f[2] & 0xff, address = f[3] & 0xff, type = f[4] & 0xff;
    byte[] data = Arrays.copyOfRange(f, 6, f.length);
    if (address == 188)
    {
      if (type == 1)
      {
        Module u = null;
        for (Module m : modules)
          if (m.address == 0 && !m.silent && (u == null || compare(m.uid, u.uid) < 0)) u = m;
        if (u != null) answer(xid, 188, type, concat(u.uid, new byte[] { (byte)u.type }));
      }
      else if (type == 2)
      {
        Module m = byUid(Arrays.copyOf(data, 6));
        if (m == null || m.silent) return;
        m.address = data[6] & 0xff;
        answer(xid, m.address, type, new byte[0]);
      }
      return;
    }
    Module m = null;
    for (Module x : modules) if (x.address == address && !x.silent) m = x;
    if (m == null) return;
    switch (type)
    {
      case 3:
        if (!Arrays.equals(m.uid, Arrays.copyOf(data, 6))) return;
        answer(xid, address, type, new byte[] { (byte)address });
        break;
      case 4:
        m.address = 0;
        answer(xid, address, type, new byte[0]);
        break;
      case 5:
        answer(xid, address, type, "1.40".getBytes("US-ASCII"));
        break;
      case 6:
        m.uiConfig = Arrays.copyOf(data, 4);
        answer(xid, address, type, new byte[0]);
        break;
      case 7:
        answer(xid, address, type, ioStatus(m));
        break;
      case 9:
        m.doBits = data[0] & 0xff;
        m.ao[0] = ((data[1] & 0xff) << 4) | ((data[2] & 0xff) >> 4);
        m.ao[1] = ((data[2] & 0x0f) << 8) | (data[3] & 0xff);
        m.ao[2] = ((data[4] & 0xff) << 4) | ((data[5] & 0xff) >> 4);
        m.ao[3] = ((data[5] & 0x0f) << 8) | (data[6] & 0xff);
        answer(xid, address, type, new byte[0]);
        break;
      default:
        answer(xid, address, type, new byte[type == 14 ? 11 : type == 18 ? 112 : type == 22 ? 13 : 0]);
    }
  }

  static byte[] ioStatus(Module m)
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(0); b.write(0); b.write(0); b.write(0);
    writeShort(b, 0xff);
    for (int i = 0; i < 8; ++i) writeShort(b, m.ai[i]);
    b.write(0xff);
    b.write(~m.di & 0xff);
    for (int i = 0; i < 8; ++i) { writeShort(b, (int)(m.counts[i] >> 16)); writeShort(b, (int)m.counts[i]); }
    b.write(0xff);
    b.write(0xff);
    return b.toByteArray();
  }

  static void writeShort(ByteArrayOutputStream b, int v)
  {
    b.write(v >> 8);
    b.write(v);
  }

  void answer(int xid, int address, int type, byte[] data)
    throws IOException
  {
    byte[] f = new byte[6 + data.length];
    f[0] = 2;
    f[1] = (byte)(f.length - 2);
    f[2] = (byte)xid;
    f[3] = (byte)address;
    f[4] = (byte)type;
    System.arraycopy(data, 0, f, 6, data.length);
    out.write(f);
    out.flush();
  }

  Module byUid(byte[] uid)
  {
    for (Module m : modules) if (Arrays.equals(m.uid, uid)) return m;
    return null;
  }

  static int compare(byte[] a, byte[] b)
  {
    for (int i = 0; i < a.length; ++i) if (a[i] != b[i]) return (a[i] & 0xff) - (b[i] & 0xff);
    return 0;
  }

  static byte[] concat(byte[] a, byte[] b)
  {
    byte[] r = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  private final InputStream in;
  private final OutputStream out;
  private final ArrayList<Module> modules = new ArrayList<>();
}
