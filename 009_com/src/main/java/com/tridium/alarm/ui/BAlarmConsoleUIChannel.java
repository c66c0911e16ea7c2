/*
 * Carries alarm console traffic between the UI side and the station over a Fox channel named
 * "alarmui". Outgoing calls build Fox requests: getInitialAlarmQuery registers a console against a
 * recipient's session ord and returns the station's query string, while ackAlarms, updateAlarm and
 * unregister send changes back. Incoming "new" and "error" commands arrive through process and go
 * to every console registered on the ord named in the message. Registrations are kept in two lists
 * indexed together, where a null console stands for the portal tool. A map from session ord to the
 * recipient's own ord supplies what portal delivery needs.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.BAlarmConsoleChannel;
import com.tridium.alarm.BConsoleRecipient;
import com.tridium.alarm.fox.FoxAlarmCodec;
import com.tridium.alarm.ui.portal.BAlarmPortalTool;
import com.tridium.alarm.ui.portal.BPortalAlarmConsole;
import com.tridium.fox.message.FoxMessage;
import com.tridium.fox.message.FoxTuple;
import com.tridium.fox.session.FoxRequest;
import com.tridium.fox.session.FoxResponse;
import com.tridium.fox.session.InvalidCommandException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * This is the client (ui) side class that
 * communicates with the server (station) side
 * of the alarm console.
 */
public class BAlarmConsoleUIChannel
  extends BAlarmConsoleChannel
{
  
  /**
   * Get the slot-o-matic type for this class.
   */
  public Type getType() { return TYPE; }
  
  /**
   * The type of this object.
   */
  public static final Type TYPE =
         Sys.loadType(BAlarmConsoleUIChannel.class);
  
  /**
   * Default Constructor
   */
  public BAlarmConsoleUIChannel() { super("alarmui"); }
  
  /**
   * Process callback, handles the new alarms
   * and error commands.
   */
  public FoxResponse process(FoxRequest request)
    throws Exception
  {
    String command = request.command;
    if(isTraceOn())
      trace("AlarmConsoleChannel: command = "+command);

    // Any command other than "new" or "error" raises InvalidCommandException.
    if(command=="new")
      return newAlarms(request);
    else
      if(command=="error") return error(request);
      else throw new InvalidCommandException(command);    
  }
  /**
   * Passes each new alarm to every console
   * registered on the alarm's recipient ord.
   * Portal consoles and the portal tool
   * (registered as a null console) get a copy
   * whose source has the recipient's ord added.
   */
  private FoxResponse newAlarms(FoxRequest request)
  {
    if(isTraceOn())
    {
      trace("received: new");
      request.dump();
    }
    // Each tuple holds an encoded alarm under "alarm" and the recipient's session ord under "ord";
    // a failure on one entry is printed and the loop moves on to the next.
    FoxTuple[] entries    = request.list("alarmRec");
    for(int i=0; i<entries.length; i++)
    {
      try
      {
        BAlarmRecord ael =
          FoxAlarmCodec.decodeAlarm(
            ((FoxMessage)entries[i]).getMessage("alarm"));
        String ord =
          ((FoxMessage)entries[i]).getString("ord");
        // The result may be empty, in which case the alarm reaches no console, and it holds a null
        // entry for each portal-tool registration on this ord.
        BAlarmConsole[] uiCons = getConsolesRegisteredOn(ord);
        for(int j=0; j<uiCons.length; j++)
        {
          // A null console marks the portal tool; it gets a copy so the decoded record keeps its
          // original source, and if no recipient ord is mapped for this session ord the tool
          // receives nothing.
          if(uiCons[j]==null)
          {
            BOrdList recip = ael.getSource();
            BAlarmRecord temp = (BAlarmRecord)ael.newCopy();
            BOrd recipOrd = (BOrd)recipOrdMap.get(ord);
            if(recipOrd != null) {
            	// BOrdList.add appends the recipient's own ord to the alarm's source list, which
            	// is what the portal display relies on to show it.
            	temp.setSource(BOrdList.add(recip, recipOrd));
            	tool.processAlarm(temp);
            }
          }
          else if (uiCons[j] instanceof BPortalAlarmConsole)
          {
        	// Portal consoles get the same handling as the tool: a copy with the recipient ord
        	// appended, skipped when no mapping exists.
        	BOrdList recip = ael.getSource();
            BAlarmRecord temp = (BAlarmRecord)ael.newCopy();
            BOrd recipOrd = (BOrd)recipOrdMap.get(ord);
            if(recipOrd != null) {
            	temp.setSource(BOrdList.add(recip, recipOrd));
            	uiCons[j].processAlarm(temp);
            }
          }
          else
            uiCons[j].processAlarm(ael);
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    // Pushed alarms produce no response object.
    return null;
  }

  /**
   * Sends the acks asynchronously, in batches
   * of up to 100 alarms per request.
   */
  public void ackAlarms(BConsoleRecipient recip, BAlarmRecord[] records)
    throws Exception
  {
    // Worked example: 250 records go out as three async requests covering indexes 0-99, 100-199
    // and 200-249; an empty array sends nothing because the loop never runs.
    int batchSize   = 100;
    int startIndex  = 0;;
    // The first window ends at the smaller of the batch size and the array length, so fewer than
    // 100 records fit in a single request.
    int endIndex    = 
      (batchSize<records.length?batchSize:records.length);
    while(startIndex<records.length)
    {
      FoxRequest request = makeRequest("ack");
      // Every batch carries the recipient's session ord along with its encoded alarms.
      request.add("ord", recip.getOrdInSession().encodeToString());
      for(int c=startIndex; c<endIndex; c++)
        request.add("alarm", FoxAlarmCodec.encodeAlarm(records[c]));
      if(isTraceOn())
        trace("sending: ack");
      try
      {
    	int count = request.list("alarm").length;
        // The request is sent asynchronously and no reply is read here.
        sendAsync(request);
      }
      catch(Exception e) { throw e; }
      startIndex=endIndex;
      // Moves the window forward, capping its end at records.length.
      endIndex=(endIndex+batchSize)<records.length?(endIndex+batchSize):records.length;
    }
  }
    
  /**
   * A regular console is registered with a null recipient ord, so nothing is added to recipOrdMap.
   */
  public String getInitialAlarmQuery(BAlarmConsole uiConsole,
                                     BConsoleRecipient recip)
    throws Exception
  {
    return getInitialAlarmQuery(uiConsole, recip, BOrd.NULL);
  }
  
  public String getInitialAlarmQuery(BAlarmPortalTool tool,
          BConsoleRecipient recip)
		throws Exception 
  {
	  // Only one tool is held and a later call replaces it; the tool is registered as a null
	  // console, which newAlarms routes to this field.
	  this.tool = tool;
	  return getInitialAlarmQuery(null, recip, BOrd.NULL);
  }
  
  public String getInitialAlarmQuery(BAlarmConsole uiConsole,
                                     BConsoleRecipient recip,
                                     BOrd               recipOrd)
    throws Exception
  {
    FoxRequest request = makeRequest("getInitialAlarmQuery");
    // This session ord is the key for both the registration lists and recipOrdMap.
    String ord = recip.getOrdInSession().encodeToString();
    request.add("ord", ord);
    // The recipOrd is used for portal mode; it's the recipient's actual ord; the ord property
    // is a session ord used for communication over the Fox session. Both are needed to display
    // alarms on the PortalAlarmConsoles.
    // This is stored in the map so it can be retrieved on a per recipient basis.
    if(recipOrd != null && !recipOrd.isNull())
    	recipOrdMap.put(ord, recipOrd);

    try
    {
      // An "error" string in the reply becomes an exception and the console is left unregistered.
      FoxResponse response = sendSync(request);
      String errorMessage = response.getString("error", null);
      if(errorMessage != null)
        throw new Exception(errorMessage);
      else
      {
        // Registration happens only after a successful reply, so from then on alarms for this ord
        // reach the console.
        register(uiConsole, ord);
        return response.getString("query");
      }
    }
    catch(InterruptedIOException e) { }
    catch(IOException e) { }
    // Reached only after an IO failure: the empty string comes back and no console is registered.
    return "";
  }
  
  /**
   * Shows the station's message and error text on each non-null console registered on the given
   * ord, so the portal tool, held as null, is skipped.
   */
  private FoxResponse error(FoxRequest request)
  {
    try
    {
      String message = request.getString("msg");
      String error   = request.getString("error");
      
      // The error text is wrapped in an Exception only so it can be passed to showError.
      Exception e = new Exception(error);
      BAlarmConsole[] uiCons =
        getConsolesRegisteredOn(request.getString("ord"));
      for(int i=0; i<uiCons.length; i++)
      {
        if(uiCons[i]!=null)
          uiCons[i].showError(message, e);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Asks the station to stop serving this recipient; the local registration lists are changed only
   * by unregister(BAlarmConsole).
   */
  public void unregister(BConsoleRecipient recip)
    throws Exception
  {
    FoxRequest request = makeRequest("unregister");
    request.add("ord", recip.getOrdInSession().encodeToString());

    try
    {
      FoxResponse response = sendSync(request);
      String errorMessage = response.getString("error", null);
      if(errorMessage != null)
        throw new Exception(errorMessage);
    }
    catch(InterruptedIOException e) { }
    catch(IOException e) { }
  }

  /**
   * Sends one changed record and waits for the reply; an "error" field becomes an exception, while
   * IO failures are ignored.
   */
  public void updateAlarm(BAlarmRecord record)
    throws Exception
  {
    FoxRequest request = makeRequest("updateAlarm");

    request.add("alarm", FoxAlarmCodec.encodeAlarm(record));
    if(isTraceOn())
    {
      trace("sending: update : timestamp: "+record.getTimestamp());
      trace("              source: "+
            record.getSource().encodeToString());
    }
    try
    {
      FoxResponse response = sendSync(request);
      String errorMessage = response.getString("error", null);
      if(errorMessage != null)
        throw new Exception(errorMessage);
    }
    catch(InterruptedIOException e) { }
    catch(IOException e) { }
    catch(Exception e) { throw e; }
  }
  
////////////////////////////////////////////////////////////////////////
//// Registration
////////////////////////////////////////////////////////////////////////
  
  private void register(BAlarmConsole console, String ord)
  {
    // recips and consoles are parallel, with index i of each forming one registration, so both
    // adds must stay together; the same pair may be added more than once.
    recips.add(ord);
    consoles.add(console);
  }
  
  public void unregister(BAlarmConsole console)
  {
    // Only the first matching registration is removed, at the same index in both lists; an unknown
    // console is ignored.
    int index = consoles.indexOf(console);
    if(index<0) return;
    if(consoles.size()>index)
      consoles.remove(index);
    if(recips.size()>index)
      recips.remove(index);
  }
  
  private BAlarmConsole[] getConsolesRegisteredOn(String ord)
  {
    // The console class is loaded once and cached in consoleClass, and the typed Array lets the
    // trimmed result be cast to BAlarmConsole[].
    Array temp = new Array(consoleClass==null?(consoleClass=loadClass("com.tridium.alarm.ui.BAlarmConsole")):consoleClass);
    for(int i=0; i<recips.size(); i++)
    {
      if(((String)recips.get(i)).equals(ord))
        temp.add(consoles.get(i));
    }
    return (BAlarmConsole[])temp.trim();
  }
  
  /**
   * Parallel lists of session ords and their consoles; see register.
   */
  private Array recips = new Array(stringClass == null ? (stringClass = loadClass("java.lang.String")):stringClass);
  private Array consoles = new Array(consoleClass == null ? (consoleClass = loadClass("com.tridium.alarm.ui.BAlarmConsole")):consoleClass);
  /**
   * Maps a session ord to the recipient's BOrd, filled by getInitialAlarmQuery only when a
   * non-null recipOrd is given.
   */
  private HashMap recipOrdMap = new HashMap();
  private BAlarmPortalTool tool;
    
////////////////////////////////////////////////////////////////////////
//// Class initialization
////////////////////////////////////////////////////////////////////////

  static Class loadClass(String className)
  {
    try
    {
      // A missing class is rethrown as NoClassDefFoundError, so the field initializers that call
      // this need no checked-exception handling.
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  /**
   * Class caches filled on first use and shared by all instances.
   */
  static Class stringClass;
  static Class consoleClass;
  
}
