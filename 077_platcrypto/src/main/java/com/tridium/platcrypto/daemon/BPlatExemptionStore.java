/*
 * Reads and changes the host exemptions kept by a platform daemon by sending crypto servlet
 * messages through the base class's session. Each operation builds a private message that names a
 * daemon action: listing and single lookups go as non-POST requests whose "exemption" elements are
 * decoded with NHostExemption.decodeFromString. Setting an exemption is the only POST and writes
 * one "exemption" element into the body; delete and save send just the action and, for delete, the
 * host. load does nothing and getLastModified always reports 0.
 */
package com.tridium.platcrypto.daemon;

import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.platcrypto.daemon.messages.CryptoServletMessage;
import com.tridium.platform.daemon.BDaemonSession;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XWriter;

/**
 * Host exemption store kept by a platform daemon.
 */
public class BPlatExemptionStore
  extends BPlatCryptoBase
  implements ICoreExemptionStore
{
////////////////////////////////////////////////////////////////
// Construct
////////////////////////////////////////////////////////////////

  /**
   * Empty constructor; not supported.
   */
  public BPlatExemptionStore()
    throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Construct with supplied BDaemonSession.
   */
  public BPlatExemptionStore(BDaemonSession session)
  {
    super(session);
  }

  /**
   * Implementation settings.
   */
  public Type getType() { return TYPE; }

  /**
   * The selector form of send returns a zero-length array when no reply parses, so in that case
   * this yields an empty enumeration.
   */
  public Enumeration exemptions()
    throws Exception
  {
    // send message to get all exemptions
    XElem[] exemps = send(new GetExemptionsMessage(), "exemption");
    List result = new ArrayList();

    if (exemps != null)
    {
      // decode all exemptions
      for (int i=0; i<exemps.length; i++)
      {
        // Each element's text holds one encoded exemption; a decode failure throws and aborts the
        // whole listing.
        result.add(NHostExemption.decodeFromString(exemps[i].text().string()));
      }

      return Collections.enumeration(result);
    }

    return null;
  }

  /**
   * When several elements match, only the first is used; null means the daemon returned none.
   */
  public NHostExemption getExemption(String host)
    throws Exception
  {
    // send message to get this exemption
    XElem[] exemps = send(new GetExemptionMessage(host), "exemption");

    if (exemps != null && exemps.length > 0)
    {
      return NHostExemption.decodeFromString(exemps[0].text().string());
    }

    return null;
  }

  /**
   * This goes through the POST path of send, which turns failures other than connection or
   * authentication errors into a null result, and that result is ignored here.
   */
  public void setExemption(NHostExemption exemption)
    throws Exception
  {
    // send message to set this exemption
    send(new SetExemptionMessage(exemption));
  }

  public void deleteExemption(String host)
    throws Exception
  {
    // send message to remove this exemption from the store
    send(new DeleteExemptionMessage(host));
  }

  /**
   * Always 0, so callers cannot use it to detect changes in the daemon's store.
   */
  public long getLastModified()
    throws Exception
  {
    // not tracked
    return 0;
  }

  public void load()
    throws Exception
  {
    // don't implement
  }

  public void save()
    throws IOException, Exception
  {
    // send message to persist store
    send(new SaveExemptionMessage());
  }

////////////////////////////////////////////////////////////////
// Inner Classes
////////////////////////////////////////////////////////////////

  private class GetExemptionsMessage
    extends CryptoServletMessage
  {
    private GetExemptionsMessage() {}

    public String getAction() { return "getExemptions"; }
  }

  private class GetExemptionMessage
    extends CryptoServletMessage
  {
    public GetExemptionMessage(String host)
    {
      add("host", host);
    }

    public String getAction() { return "getExemption"; }
  }

  private class SetExemptionMessage
    extends CryptoServletMessage
  {
    public String getMethod()
    {
      return "POST";
    }

    public String getAction() { return "setExemption"; }

    /**
     * Writes nothing when no exemption was given; any exception while writing is dropped, and the
     * writer is still flushed and closed.
     */
    public void write(OutputStream out)
    {
      if (exemption != null)
      {
        XWriter xw = null;
        try
        {
          xw = new XWriter(out);

          xw.w("<exemption>")
            .w(exemption.encodeToString())
            .w("</exemption>");
        }
        catch (Exception e)
        {
        }
        finally
        {
          if (xw != null)
          {
            xw.flush();
            xw.close();
          }
        }
      }
    }

    public SetExemptionMessage(NHostExemption exemption)
    {
      this.exemption = exemption;
    }

    private NHostExemption exemption;
  }

  private class DeleteExemptionMessage
    extends CryptoServletMessage
  {
    /**
     * A failure while adding the host parameter is rethrown as IllegalArgumentException with the
     * cause kept.
     */
    public DeleteExemptionMessage(String host)
    {
      try
      {
        add("host", host);
      }
      catch (Exception e)
      {
        throw new IllegalArgumentException("Invalid host", e);
      }
    }

    public String getAction() { return "deleteExemption"; }
  }

  private class SaveExemptionMessage
    extends CryptoServletMessage
  {
    private SaveExemptionMessage() {}

    public String getAction() { return "saveExemptions"; }
  }

////////////////////////////////////////////////////////////////
// BClassLoader stuff
////////////////////////////////////////////////////////////////

  public static final Type TYPE;

  static
  {
    // Same loader scheme as the other classes: array descriptor, then component type, cached
    // before the Type is registered.
    Class cls = BPlatExemptionStore.cachedClass;
    if (cls == null)
    {
      cachedClass = cls =
        loadClass("[Lcom.tridium.platcrypto.daemon.BPlatExemptionStore;", false);
    }
    TYPE = Sys.loadType(cls);
  }
  static Class cachedClass;

  static Class loadClass(String className, boolean prepend)
  {
    try
    {
      Class cls = Class.forName(className);
      return (prepend) ? cls : cls.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
