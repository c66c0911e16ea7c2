/*
 * Mirrors a remote daemon's log-level filters as child slots of the logLevels vector and opens the
 * daemon's console output as a stream. A surrogate is built by make from a BDaemonSession, which
 * then calls poll. poll sends a get-log-levels request, parses the XML reply and passes it to
 * updateFields, which brings the vector in line with the reply. setLogLevel only sends a change to
 * the daemon, so the vector shows it after the next poll. getDaemonOutput opens a streamed read
 * whose timeout is read once from a system property when the class loads.
 */
package com.tridium.platDaemon;

import com.tridium.platDaemon.message.GetLogLevelsMessage;
import com.tridium.platDaemon.message.SetLogLevelMessage;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.ConsoleInputStream;
import com.tridium.platform.daemon.message.DaemonMessage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BDaemonSurrogate defines an interface to a remote Daemon.
 *
 */
public class BDaemonSurrogate
        extends BComponent {
/*+ ------------------------------------------------------------ BEGIN BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/

////////////////////////////////////////////////////////////////
//  Property "logLevels"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code logLevels} property.
   * @see com.tridium.platDaemon.BDaemonSurrogate#getLogLevels
   * @see com.tridium.platDaemon.BDaemonSurrogate#setLogLevels
   */
  public static final Property logLevels = newProperty(1, new BVector(), null);
  
  /**
   * Get the {@code logLevels} property.
   * @see com.tridium.platDaemon.BDaemonSurrogate#logLevels
   */
  public BVector getLogLevels() { return (BVector)get(logLevels); }
  
  /**
   * Set the {@code logLevels} property.
   * @see com.tridium.platDaemon.BDaemonSurrogate#logLevels
   */
  public void setLogLevels(BVector v) { set(logLevels, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSurrogate.class);

/*+ ------------------------------------------------------------ END BAJA AUTO GENERATED CODE -------------------------------------------------------------- +*/

  ///////////////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("daemon.png");
  
  /**
   * Public and non-final, and read on each getDaemonOutput call, so a value assigned later affects
   * later streams.
   */
  public static int STREAM_TIMEOUT_MILLIS = 500; // default: 500 milliseconds
  
  static
  {
    // The property is parsed once; any failure, such as a non-numeric value, is swallowed and
    // leaves 500. For example, a value of 2000 gives 2000 and "abc" keeps 500.
    try
    {
      // if the system property is set, use it.. if it is not set or can't be parsed use the default
      STREAM_TIMEOUT_MILLIS = Integer.parseInt( System.getProperty( "niagara.daemonsession.streamtimeout", "500" ) );
    } 
    catch( Throwable t )
    {
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////////          
  
  public BDaemonSurrogate()
  {
    // A surrogate always needs a session, so it is built with the session constructor or make.
    throw new UnsupportedOperationException();
  }
  
  public BDaemonSurrogate(BDaemonSession daemonSession)
  {
    // Stored without a null check and returned as-is by getDaemonSession.
    session = daemonSession;
  }
  
  public static BDaemonSurrogate make(BDaemonSession daemonSession)
    throws Exception
  {
    // If the poll below throws, the exception propagates and no surrogate is returned.
    BDaemonSurrogate daemonSurrogate = new BDaemonSurrogate(daemonSession);

    // Load the current log levels from the daemon.
    daemonSurrogate.poll();
    
    return daemonSurrogate;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Polling
  ///////////////////////////////////////////////////////////////////////////
  
  public void poll()
    throws Exception
  {
    InputStream response = getDaemonSession().getInputStream(GetLogLevelsMessage.getInstance());
    // A null reply leaves the current log levels unchanged.
    if (response != null)
      updateFields(XParser.make(response).parse());
  }

  ///////////////////////////////////////////////////////////////////////////
  // Updating
  ///////////////////////////////////////////////////////////////////////////
   
  public void updateFields(XElem xml)
  {
    // Starts with the name of every existing slot; each name found in the reply is taken out, so
    // what is left names slots the daemon no longer reports.
    ArrayList removeList = new ArrayList();
    SlotCursor cursor = getLogLevels().getProperties();
    while (cursor.next())
      removeList.add(cursor.property().getName());

    XElem[] children = xml.elems("filter");
    for (int i = 0; i < children.length; i++)
    {
      // The filter name is escaped before lookup, so it is matched against the escaped form under
      // which it was stored.
      String name = SlotPath.escape(children[i].get("name"));
      // If the vector holds a and c and the reply lists a and b, then a is set, b is added, and c
      // stays in removeList and is removed below.
      if (removeList.remove(name))
        getLogLevels().set(name, BDaemonLogLevel.make(children[i].geti("value")));
      else
        getLogLevels().add(name, BDaemonLogLevel.make(children[i].geti("value")));
    }

    // Whatever is left over, remove.
    for (Iterator it = removeList.iterator();  it.hasNext();)
      getLogLevels().remove((String)it.next());
  }
   
  // Daemon Session

  public BDaemonSession getDaemonSession()
  {
    return session;
  }

  public void setLogLevel(String identifier, BDaemonLogLevel logLevel) 
    throws Exception
  {
    DaemonMessage dm = new SetLogLevelMessage(identifier, logLevel);
    // Nothing is updated locally; the new level appears only after the next poll.
    getDaemonSession().sendMessage(dm);
  }

  public InputStream getDaemonOutput()
    throws Exception
  {
    // Defaults to following the output and including what was written before the stream opened.
    return getDaemonOutput(true, false);
  }

  public InputStream getDaemonOutput(boolean follow, boolean updatesOnly)
    throws Exception
  {
    // The raw session stream, opened with the configured timeout, is wrapped by ConsoleInputStream
    // before it is returned.
    return ConsoleInputStream.make(getDaemonSession().openInputStream(new GetDaemonOutputMessage(follow, updatesOnly), STREAM_TIMEOUT_MILLIS));
  }

  ///////////////////////////////////////////////////////////////////////////
  // Access
  ///////////////////////////////////////////////////////////////////////////      
  
  public BIcon getIcon()
  {
    // A single static icon is shared by every instance.
    return icon;
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////////
  
  private BDaemonSession session;
  
  ///////////////////////////////////////////////////////////////////////////
  // Utility
  ///////////////////////////////////////////////////////////////////////////
  
  private static class GetDaemonOutputMessage extends DaemonMessage
  {
    /**
     * The constructor appends the query, so follow=true and updatesOnly=false give
     * "getdaemonoutput?follow=true&updatesonly=false".
     */
    private StringBuffer path = new StringBuffer("getdaemonoutput");
    
    public GetDaemonOutputMessage(boolean follow, boolean updatesOnly)
    {
      path.append("?follow=").append(String.valueOf(follow));
      path.append("&updatesonly=").append(String.valueOf(updatesOnly));
    }
    
    public String getMessageString()
    {
      return path.toString();
    }
    
  }
  
}
