package com.tridium.platcrypto.daemon;

import com.tridium.platcrypto.daemon.messages.CryptoServletMessage;
import com.tridium.platform.daemon.BDaemonSession;

import java.io.InputStream;
import java.net.ConnectException;

import javax.baja.security.AuthenticationException;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Base for crypto components that talk to a platform daemon session.
 */
public abstract class BPlatCryptoBase extends BComponent
{
////////////////////////////////////////////////////////////////
// Construct
////////////////////////////////////////////////////////////////
  
  /**
   * Empty constructor; not supported.
   */
  public BPlatCryptoBase()
    throws UnsupportedOperationException
  {
    // Subclasses must pass a session; the no-arg constructor exists only to reject instantiation.
    throw new UnsupportedOperationException();
  }

  /**
   * Construct with supplied BDaemonSession.
   */
  public BPlatCryptoBase(BDaemonSession session)
  {
    super();
    
    // set session
    this.session = session;
  }

  /**
   * Get the Platform daemon session for this object.
   */
  public BDaemonSession getDaemonSession()
  {
    return session;
  }

  /**
   * Implementation settings.
   */
  public Type getType() { return TYPE; }

  /**
   * Send a message and return the XElem response.
   *
   * @param msg Crypto Message.
   * @return parsed response or null if unable to get a response.
   */
  public XElem send(CryptoServletMessage msg)
    throws ConnectException, AuthenticationException
  {
    XElem result;

    try
    {
      // post call will return parsed response
      if (msg.getMethod().equals("POST"))
        result = getDaemonSession().post(msg);
      else // must be a get or head request
      {
        InputStream in = getDaemonSession().getInputStream(msg);
        XParser p = XParser.make(in);
        if (p == null)
          return null;
        else
          result = p.parse();
      }
    }
    catch (ConnectException e)
    {
      throw e;
    }
    catch (AuthenticationException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      // Any other failure, including a parse error, turns into a null result. Callers cannot tell
      // such a failure apart from an empty reply.
      result = null;
    }

    return result;
  }

  /**
   * Send a message and return any XElem children also matching the selector.
   * Will return an zero length array if no matching elements was found.
   *
   * @param msg Crypto Message.
   * @param selector Element selector.
   * @return any matching XElem children.
   */
  public XElem[] send(CryptoServletMessage msg, String selector)
    throws Exception
  {
    // make a connection and parse result
    InputStream in = getDaemonSession().getInputStream(msg);
    XParser parser = XParser.make(in);

    if (parser != null)
    {
      XElem result = parser.parse();

      if (result != null)
        return result.elems(selector);
    }

    return new XElem[]{};
  }

////////////////////////////////////////////////////////////////
// BClassLoader stuff
////////////////////////////////////////////////////////////////

  public static final Type TYPE;

  static
  {
    Class cls = BPlatCryptoBase.cachedClass;
    if (cls == null)
    {
      // Same array descriptor trick as in the other classes: the component type of the array gives
      // this class.
      cachedClass = cls =
        loadClass("[Lcom.tridium.platcrypto.daemon.BPlatCryptoBase;", false);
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

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  // The daemon session to communicate through.
  private BDaemonSession session;
}
