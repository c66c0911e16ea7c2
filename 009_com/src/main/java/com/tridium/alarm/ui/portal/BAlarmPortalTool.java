/*
 * Runs as a workbench service that connects to a configured list of remote alarm consoles over fox
 * or foxs sessions. It keeps totals of acknowledged and unacknowledged alarms and a flag for
 * whether any source is in alarm, and shows that state in a system tray icon and a popup alarm
 * dialog. doConnect walks the console records: connectToServer opens each session and registers
 * the console recipient, then getInitialAlarmCounts seeds the uuid-to-ack-state and
 * source-to-source-state maps from a query. Later alarms go through processAlarm, which adjusts
 * the counters against those maps before refreshing the dialog and tray. Periodic clock tickets
 * drive scanForReconnect and updateConnectionStatus, and the running flag together with
 * activeViewCount gates the tray and dialog updates.
 */
package com.tridium.alarm.ui.portal;

import com.tridium.alarm.BAlarmConsoleChannel;
import com.tridium.alarm.BConsoleRecipient;
import com.tridium.alarm.ui.BAlarmConsole;
import com.tridium.alarm.ui.BAlarmConsoleUIChannel;
import com.tridium.alarm.ui.BAlarmDialog;
import com.tridium.alarm.ui.BTrayIcon;
import com.tridium.alarm.ui.TrayIconListener;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.broker.BFoxStationSpace;
import com.tridium.workbench.auth.AuthUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.baja.agent.AgentList;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.collection.BICollection;
import javax.baja.gx.BImage;
import javax.baja.gx.BPoint;
import javax.baja.log.Log;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.nav.NavListener;
import javax.baja.nre.util.Array;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbService;

/**
 * Registers itself as a NavListener in the constructor, but navEvent does nothing; only the tray
 * double-click callback has a body among the TrayIconListener methods.
 */
public class BAlarmPortalTool
  extends BWbService
  implements TrayIconListener, NavListener, BFoxClientConnection.Interest
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  
  public static final Property alarmPortalConsoleRecipient = newProperty(4, new BConsoleRecipient(), null);
  
  /**
   * The constructor installs a BPortalConsoleRecipient built with this tool here; doRouteAlarm and
   * handleAlarm both delegate to the value returned.
   */
  public BConsoleRecipient getAlarmPortalConsoleRecipient() { return (BConsoleRecipient)this.get(alarmPortalConsoleRecipient); } 
  public void setAlarmPortalConsoleRecipient(BConsoleRecipient v) { this.set(alarmPortalConsoleRecipient, v, null); } 
  
////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////
  
  public static final Action connect = newAction(4, new BWidget(), null);
  
  
  /**
   * Invoking the action dispatches to doConnect(BWidget); the parent widget becomes the view
   * reused by later reconnect scans.
   */
  public void connect(BWidget parent) { this.invoke(connect, parent, null); }

  
  /**
   * The handler doRouteAlarm forwards the record unchanged to the portal console recipient.
   */
  public static final Action routeAlarm = newAction(4, new BAlarmRecord(), null);
  
  
  public void routeAlarm(BAlarmRecord ar) { this.invoke(routeAlarm, ar, null); }

  
  /**
   * Scheduled every 30 seconds through updateTicket; its handler refreshes the tray icon and the
   * dialog's connected flag.
   */
  public static final Action updateConnectionStatus = newAction(4, null);
  
  
  public void updateConnectionStatus() { this.invoke(updateConnectionStatus, null, null); }

  
  /**
   * doConnect schedules this periodically at the options' reconnect interval; its handler
   * reconnects recipients that are no longer mounted.
   */
  public static final Action scanForReconnect = newAction(4, null);
  
  
  public void scanForReconnect() { this.invoke(scanForReconnect, null, null); }

  
////////////////////////////////////////////////////////////////
// Topics
////////////////////////////////////////////////////////////////
  
  public static final Topic newUnackedAlarm = newTopic(0, null);
  
  
  /**
   * Fires on this tool's own topic; handleAlarm fires the same-named topic on the console
   * recipient instead.
   */
  public void fireNewUnackedAlarm(BAlarmRecord ar) { this.fire(newUnackedAlarm, ar, null); }
  
//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  /**
   * The same class object is shared with the lexicon.
   */
  public static final Type TYPE = Sys.loadType(BAlarmPortalTool.class);
  
  /**
   * Keyed by the address string host|fox:port|station:|consoleOrd (or |foxs:), valued by the
   * resolved recipient; doConnect replaces it with an empty table on each run.
   */
  Hashtable recipients = new Hashtable();
  /**
   * Reverse map from recipient to its console record, used by doScanForReconnect to reconnect;
   * doConnect does not clear it.
   */
  Hashtable recipToRecord = new Hashtable();
  
  /**
   * Distinct host ords seen by connectToServer; the element class is loaded lazily once and cached
   * in ordClass.
   */
  Array stations = new Array(ordClass == null ? (ordClass = loadClass("javax.baja.naming.BOrd")) : ordClass);
  
  /**
   * Parent widget from the last doConnect; null when connecting came from serviceStarted.
   */
  BWidget view;
  /**
   * Cancelled and replaced by each doConnect and cancelled in serviceStopped, so at most one
   * reconnect scan is scheduled through it.
   */
  Clock.Ticket reconnectTicket;
    
  /**
   * serviceStopped sets this to null when no view is active, and updateTrayIcon creates a new one
   * on demand.
   */
  BTrayIcon trayIcon = new BTrayIcon();
  
  /**
   * Totals across all consoles; doConnect resets them to zero and sums each console's initial
   * counts, then processAlarm adjusts them.
   */
  protected int acked = 0;
  protected int unacked = 0;
  /**
   * Raised and lowered by viewActivated and viewDeactivated; while above zero the tray and dialog
   * are shown even if the service is not running.
   */
  int activeViewCount = 0;
  
  /**
   * Each of the five handles loads a colour from the same native library name, which
   * System.mapLibraryName turns into the platform file name, for example trayIcon.dll on Windows
   * or libtrayIcon.so on Linux; updateTrayIcon picks one.
   */
  int unackedTrayIconImg = BTrayIcon.loadImage(System.mapLibraryName("trayIcon"),
                                               BTrayIcon.YELLOW_ICON);
  int inactiveTrayIconImg = BTrayIcon.loadImage(System.mapLibraryName("trayIcon"),
                                                BTrayIcon.GRAY_ICON);  
  int activeTrayIconImg = BTrayIcon.loadImage(System.mapLibraryName("trayIcon"),
                                              BTrayIcon.RED_ICON);
  int normalTrayIconImg = BTrayIcon.loadImage(System.mapLibraryName("trayIcon"),
                                              BTrayIcon.GREEN_ICON);
  int clearedTrayIconImg = BTrayIcon.loadImage(System.mapLibraryName("trayIcon"),
                                               BTrayIcon.WHITE_ICON);

  /**
   * Supplies the console list, reconnect interval, popup and tray flags and the popup position;
   * read afresh on each call rather than cached.
   */
  protected BAlarmPortalOptions options = BAlarmPortalOptions.getDefault();
  
  /**
   * Static, so one dialog is shared by every instance; creation and close happen under
   * ALARM_DIALOG_LOCK, and closeAlarmDialog, onAlarmDialogClosed and serviceStopped reset it to
   * null.
   */
  static BAlarmDialog alarmDialog;
  private static final Object ALARM_DIALOG_LOCK = new Object();
  
  /**
   * Maps alarm uuid to the last ack state seen; processAlarm treats a missing uuid as a new alarm.
   * It is nulled with sourceStates by serviceStopped.
   */
  Hashtable alarms = new Hashtable();
  /**
   * Maps an alarm source to its last source state. Set to null by serviceStopped and recreated
   * by serviceStarted or getInitialAlarmCounts.
   */
  Hashtable sourceStates = new Hashtable();
  
  /**
   * Set true when any accepted record is not normal; doConnect resets it before counting.
   */
  boolean sourcesInAlarm = false;
  
  /**
   * The 30-second updateConnectionStatus ticket; updateTrayIcon, showAlarmDialog and
   * doUpdateConnectionStatus each cancel the previous one before scheduling a new one.
   */
  Clock.Ticket updateTicket;
  
  /**
   * processAlarm ignores records while this is false, which keeps it away from the maps that
   * serviceStopped nulls.
   */
  private boolean running = false;
  
//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////
  
  public BAlarmPortalTool()
  {
    // Set first because handleAlarm and doRouteAlarm read this property.
    BAlarmPortalTool.this.setAlarmPortalConsoleRecipient(new BPortalConsoleRecipient(this));

    BNavRoot.INSTANCE.addNavListener(this);
    
    start();
  }

  /**
   * Static image passed to every alarm dialog as its icon.
   */
  static BImage alarmImg = BImage.make("module://icons/x16/alarm.png");

  /**
   * Attempt to connect to each of the configured alarm consoles.
   */
  private void doConnect() 
  {
    // Used by serviceStarted, so view becomes null.
    doConnect(null);
  }
  /**
   * Rebuilds all connection state: it resets the counters, removes every link, empties the
   * recipient table and connects each console, summing the per-console counts. For example,
   * consoles returning {2, 1} and {0, 3} leave acked at 2 and unacked at 4.
   */
  public void doConnect(BWidget parent)
  {
    this.view = parent;

    acked = 0;
    unacked = 0;
    
    sourcesInAlarm = false;
    
    // Each link is removed by its slot name before the consoles are reconnected.
    for (BLink link : getLinks())
    {
      remove(link.getName());
    }
    
    // A fresh table makes consoles dropped from the options disappear; connectToServer refills it.
    recipients = new Hashtable();
    
    BConsoleRecordList consoles = options.getConsoleList();
    ArrayList errors = new ArrayList();
    
    for (int i = 0; i < consoles.size(); i++)
    {
      BConsoleRecord console = consoles.get(i);
      try
      {
        // connectToServer returns null when the connect step fails, and getInitialAlarmCounts
        // returns {0, 0} for null, so that case adds nothing. The catch only sees exceptions
        // thrown before the session connects, such as host resolution or credential lookup.
        int[] alarmCounts = getInitialAlarmCounts(connectToServer(parent, console));

        acked += alarmCounts[0];
        unacked += alarmCounts[1];
      }
      catch (Exception ex)
      {
        String protocol = console.getUseFoxs() ? "|foxs:" : "|fox:";
        // Builds the same address format used as a recipients key, for example
        // ip:myHost|foxs:4911|station:|slot:/AlarmConsole, as the message argument.
        Object[] args = new Object[] { console.getHostOrd().toString() + protocol + console.getPort() + "|station:|" + console.getConsoleOrd() };
        errors.add(lexicon.getText("messages.connectionError", args));
      }
    }
    
    if (errors.size() > 0)
    {
      StringBuffer message = new StringBuffer();
      for (int i = 0; i < errors.size(); i++)
      {
        message.append(errors.get(i) + "\n");
      }
    }

    // Tray and dialog are refreshed once with the summed totals after every console has been
    // tried.
    updateTrayIcon(acked, unacked, sourcesInAlarm);
    
    showAlarmDialog(acked, unacked, sourcesInAlarm, null);
    
    // Cancelling first keeps repeated connects from stacking reconnect scans.
    if (reconnectTicket != null)
    {
      reconnectTicket.cancel();
    }
    reconnectTicket = Clock.schedulePeriodically(this, 
                                                 options.getReconnectInterval(), 
                                                 scanForReconnect, 
                                                 null);
  }
  
  public void doRouteAlarm(BAlarmRecord ar)
  {
    getAlarmPortalConsoleRecipient().doRouteAlarm(ar);
  }

  public void doUpdateConnectionStatus()
  {
    // Cancelled first. When not fully connected, updateTrayIcon picks the inactive image and skips
    // rescheduling, and so does the else branch below, so periodic checks stop until another call
    // schedules them.
    updateTicket.cancel();

    updateTrayIcon(acked, unacked, sourcesInAlarm);

    // Evaluated once so the dialog flag and the branch below agree.
    boolean connected = fullyConnected();
    
    if (alarmDialog != null)
    {
      alarmDialog.setFullyConnected(connected);
    }
   
    if (connected == false)
    {
      // Reopens the popup only when it was closed and popups are enabled, so the disconnected
      // state is shown.
      if ((running || activeViewCount > 0) && options.getAlarmPopupEnabled() && alarmDialog == null)
      {
        showAlarmDialog(acked, unacked, sourcesInAlarm, null);
      }
    }
    else
    {
      if (updateTicket != null)
      {
        updateTicket.cancel();
      }
      
      // BRelTime.make takes milliseconds, so 30000 is a 30-second period.
      updateTicket = Clock.schedulePeriodically(this,
                                                BRelTime.make(30000),
                                                updateConnectionStatus,
                                                null);
    }
  }

  /**
   * Connect to a single alarm console server.
   * @param parent - The parent wb view.
   * @param console - The console record describing the server.
   * @return The alarm console object for this server, or null if the connection failed.
   */
  public BConsoleRecipient connectToServer(BWidget parent, BConsoleRecord console) throws Exception
  {
    String hostOrdString = console.getHostOrd().toString();
    
    // The host ord is resolved to a BHost and combined with the record's port and foxs flag.
    BFoxSession session = BFoxSession.make(
      (BHost)console.getHostOrd().get(),
      console.getPort(),
      console.getUseFoxs());
    
    BOrd consoleOrd = console.getConsoleOrd();
    
    // get your credentials
    BICredentials c = AuthUtil.getCredentials(session);
    
    // if the username is empty, a challenge is needed
    BUsernameAndPassword upc = (BUsernameAndPassword)c;
    
    // An empty username triggers an interactive challenge with no parent widget; otherwise the
    // stored credentials are applied. The cast above requires username-and-password credentials.
    if (upc.getUsername().isEmpty())
    {
      AuthUtil.challenge(null,session);
    }
    
    // otherwise they are fully specified
    else
    {
      session.setCredentials(c);
    }
    
    try
    {
      // Any failure from here on yields null instead of an exception.
      session.connect();
      
      BOrd stationOrd = BOrd.make("station:");
      // The console ord is resolved relative to the root component of the remote station space.
      BFoxStationSpace space = (BFoxStationSpace)stationOrd.get(session);
      
      BOrd ord = BOrd.make("station:|" + consoleOrd.toString());
      BConsoleRecipient cr = 
        (BConsoleRecipient)ord.get(space.getRootComponent());
      
      // Hashtable.contains tests values, so a recipient already registered under any key is not
      // added again.
      if (recipients.contains(cr) == false)
      {
        if (stations.contains(console.getHostOrd()) == false)
        {
          stations.add(console.getHostOrd());
        }

        String protocol = console.getUseFoxs() ? "|foxs:" : "|fox:";
        // The key matches the one getRecipientForRecord builds, so a later lookup by record finds
        // this recipient.
        recipients.put(
                       console.getHostOrd().toString() + protocol + console.getPort() + "|station:|" + consoleOrd, 
                       cr);
        recipToRecord.put(cr, console);
      }

      boolean connected = fullyConnected();
  
      // During doConnect these totals do not yet include this console, whose counts are added
      // after it returns.
      updateTrayIcon(acked, unacked, sourcesInAlarm);
      
      showAlarmDialog(acked, unacked, sourcesInAlarm, null);
    
      return cr;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Finds or installs the "alarmui" channel on the recipient's fox connection. It replaces any
   * channel under that name that is not a BAlarmConsoleUIChannel, and returns null for a null
   * recipient, a null session or any exception.
   */
  private BAlarmConsoleUIChannel channel(BConsoleRecipient recipient)
  {
    if (recipient == null)
    {
      return null;
    }
    try
    {
      BFoxSession session = (BFoxSession) recipient.getSession();
      if (session == null)
      {
        return null;
      }
      BFoxConnection conn = session.getConnection();
      BAlarmConsoleUIChannel channel = null;
      // Holding CHANNEL_MUTEX keeps two callers from installing separate channels at the same
      // time.
      synchronized(BAlarmConsoleChannel.CHANNEL_MUTEX)
      {
        BAlarmConsoleChannel ch = (BAlarmConsoleChannel) conn.getChannels().get("alarmui");
        if (ch == null || (!(ch instanceof BAlarmConsoleUIChannel)))
        {
          ch = new BAlarmConsoleUIChannel();
          if (conn.getChannels().get("alarmui") != null)
            ((BFoxSession)recipient.getSession()).getConnection().getChannels().remove("alarmui");
          ((BFoxSession)recipient.getSession()).getConnection().getChannels().add("alarmui", ch);
        }
        channel = (BAlarmConsoleUIChannel) ch;
      }
      return channel;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Runs the channel's initial alarm query against the recipient and counts the accepted records.
   * For example, records acked-normal, unacked-offnormal and unacked-normal return {1, 2} and set
   * sourcesInAlarm. A null channel throws, and the catch returns {0, 0}.
   */
  protected int[] getInitialAlarmCounts(BConsoleRecipient recipient)
  {
    if (recipient == null)
    {
      return new int[] {0, 0};
    }
    try
    {
      // The query is rebuilt from its string form as an ord that resolves to a collection.
      BOrd query = BOrd.make(channel(recipient).getInitialAlarmQuery(this, recipient).toString());
      Cursor cursor = ((BICollection)query.get(recipient)).cursor();
      int acked = 0, unacked = 0;
      BAlarmRecord ar = null;
      while (cursor.next())
      {
        ar = (BAlarmRecord)cursor.get();
        // accept asks every registered recipient, which includes this one because connectToServer
        // added it first.
        if (accept(ar))
        {
          // Both maps are recreated here if serviceStopped nulled them.
          if (alarms == null)
          {
            alarms = new Hashtable();
          }
          alarms.put(ar.getUuid(), ar.getAckState());
          
          if (sourceStates == null)
          {
            sourceStates = new Hashtable();
          }
          sourceStates.put(ar.getSource(), ar.getSourceState());
          
          if (ar.isAcknowledged())
          {
            acked++;
          }
          else
          {
            unacked++;
          }
          
          if (ar.isNormal() == false)
          {
            sourcesInAlarm = true;
          }
        }
      }
      return new int[] {acked, unacked};
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return new int[] {0, 0};
  }
  
  /**
   * Matches host|fox:port or host|foxs:port, according to each record's flag, against the ord
   * string; the first match wins.
   */
  protected BConsoleRecord getConsoleRecordForStation(BOrd ord)
  {
    BConsoleRecordList alarmConsoles = options.getConsoleList();
    for (int i = 0; i < alarmConsoles.size(); i++)
    {
      BConsoleRecord console = alarmConsoles.get(i);
      String protocol = console.getUseFoxs() ? "|foxs:" : "|fox:";
      String hostOrdString = console.getHostOrd().toString() + protocol + console.getPort();
      if (hostOrdString.equals(ord.toString()))
      {
        return alarmConsoles.get(i);
      }
    }
    return null;
  }

  /**
   * Builds the same key as connectToServer, so it returns null for any console that has not been
   * registered.
   */
  public BConsoleRecipient getRecipientForRecord(BConsoleRecord cr)
  {
    if (cr == null)
    {
      return null;
    }
    String protocol = cr.getUseFoxs() ? "|foxs:" : "|fox:";
    String addr = cr.getHostOrd().toString() + protocol + cr.getPort() + 
                  "|station:|" + cr.getConsoleOrd();
    
    BConsoleRecipient bcr = (BConsoleRecipient)recipients.get(addr);
    return bcr;
  }
  
  protected BConsoleRecord getRecordForRecipient(BConsoleRecipient cr)
  {
    return (BConsoleRecord)recipToRecord.get(cr);
  }
  
  /**
   * When the ord names no protocol, default ports are inserted before |station to form two
   * candidates. For example, ip:h|station:|slot:/A becomes ip:h|fox:1911|station:|slot:/A and
   * ip:h|foxs:4911|station:|slot:/A. Such an ord must contain |station, or substring throws.
   */
  protected BConsoleRecord getConsoleRecordFor(BOrd consoleOrd)
  {
    String oString = consoleOrd.toString();
    String foxsPattern = oString;
    if (oString.indexOf("|fox:") < 0 && oString.indexOf("|foxs:") < 0)
    {
      int stationOffset = oString.indexOf("|station");
      StringBuffer foxPattern = new StringBuffer();
      StringBuffer foxsPatternBuffer = new StringBuffer();
      String tmp = oString.substring(0, stationOffset);
      foxPattern.append(tmp);
      foxsPatternBuffer.append(tmp);
      foxPattern.append("|fox:1911");
      foxsPatternBuffer.append("|foxs:4911");
      tmp = oString.substring(stationOffset);
      foxPattern.append(tmp);
      foxsPatternBuffer.append(tmp);
      oString = foxPattern.toString();
      foxsPattern = foxsPatternBuffer.toString();
    }
    BConsoleRecordList alarmConsoles = options.getConsoleList();
    for (int i = 0; i < alarmConsoles.size(); i++)
    {
      BConsoleRecord console = alarmConsoles.get(i);
      
      // Each record is tried in both fox and foxs form regardless of its own useFoxs flag.
      String stringValue = new StringBuffer().append(console.getHostOrd()).append("|fox:").append(console.getPort()).append("|station:|").append(console.getConsoleOrd()).toString().toString();
      if (stringValue.equals(oString))
      {
        return console;
      }
      stringValue = new StringBuffer().append(console.getHostOrd()).append("|foxs:").append(console.getPort()).append("|station:|").append(console.getConsoleOrd()).toString().toString();
      if (stringValue.equals(foxsPattern))
      {
        return console;
      }
    }
    return null;
  }
  
  protected BConsoleRecipient[] getRecipientsFor(BOrd host)
  {
    // Typed with BConsoleRecipient so that array() can be cast to that array type.
    Array recipients = new Array(consoleRecipientClass == null ? (consoleRecipientClass = loadClass("com.tridium.alarm.BConsoleRecipient")) : consoleRecipientClass);
    
    Enumeration keys = this.recipients.keys(); 
    while (keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();
      // Keys are full console addresses and are unique, so at most one recipient matches.
      if (key.equals(host.toString()))
      {
        recipients.add(this.recipients.get(key));
      }
    }
    
    return (BConsoleRecipient[])recipients.array();
  }
  
  /**
   * Main alarm handler method.
   * @param ar - The alarm record itself.
   */
  public final void handleAlarm(BAlarmRecord ar)
  {
    // Fires on the recipient's topic, not on this tool's newUnackedAlarm topic.
    getAlarmPortalConsoleRecipient().fireNewUnackedAlarm(ar);
  }
  
  /**
   * Counts change only for records that a registered recipient accepts, and only while running.
   */
  public void processAlarm(BAlarmRecord ar)
  {
    if (running)
    {
      if (accept(ar))
      {
        BAckState ackState = (BAckState)alarms.get(ar.getUuid());
        BSourceState sourceState = (BSourceState)sourceStates.get(ar.getSource());
        // An unseen uuid counts as unacked even if the record is already acknowledged. A known
        // unacked uuid that arrives acknowledged moves one from unacked to acked, for example 2/5
        // to 3/4.
        if (ackState == null)
        {
          unacked++;
        }
        else if (ackState != BAckState.acked && ar.isAcknowledged())
        {
          acked++;
          unacked--;
        }
        
        // An unseen source sets the flag; an offnormal source that returns to normal clears it
        // without checking other sources.
        if (sourceState == null)
        {
          sourcesInAlarm = true;
        }
        else if (sourceState != BSourceState.normal && ar.isNormal())
        {
          sourcesInAlarm = false;
        }
        // Scan the known source states to see whether any source is still in alarm.
        else if (sourceState == BSourceState.normal && ar.isNormal() == false)
        {
          // This source's new state is stored before the rescan, so the rescan sees it.
          sourceStates.put(ar.getSource(), ar.getSourceState());
          sourcesInAlarm = false;
          // For example, if source S was normal and an offnormal record arrives, S is stored as
          // offnormal and the scan finds it and sets the flag.
          Iterator i = sourceStates.values().iterator();
          while (i.hasNext())
          {
            BSourceState state = (BSourceState)i.next();
            if (state != BSourceState.normal)
            {
              sourcesInAlarm = true;
              break;
            }
          }
        }
        
        // Stored after the comparisons so the next record for the same uuid or source compares
        // against these states.
        alarms.put(ar.getUuid(), ar.getAckState());
        sourceStates.put(ar.getSource(), ar.getSourceState());
        
        showAlarmDialog(acked, unacked, sourcesInAlarm, ar);
        
        updateTrayIcon(acked, unacked, sourcesInAlarm);
      }
    }
  }
  
  /**
   * Returns false when no recipients are registered.
   */
  public boolean accept(BAlarmRecord ar)
  {
    for (BConsoleRecipient recipient : (Collection<BConsoleRecipient>)recipients.values())
    {
      if (recipient.accept(ar))
      {
        return true;
      }
    }
    return false;
  }
  
//////////////////////////////////////////////////////////////////////////
// NavListener
//////////////////////////////////////////////////////////////////////////

  public void navEvent(NavEvent event)
  {
  }

//////////////////////////////////////////////////////////////////////////
// Connection State
//////////////////////////////////////////////////////////////////////////
  
  public boolean fullyConnected()
  {
    // Requires at least one console, and every configured record must have a registered, mounted
    // recipient whose fox session is connected; one missing console makes the result false.
    if (options.getConsoleList().size() <= 0)
    {
      return false;
    }
    
    for (int i = 0; i < options.getConsoleList().size(); i++)
    {
      BConsoleRecipient bcr = getRecipientForRecord(options.getConsoleList().get(i));
      if (bcr == null || !bcr.isMounted() || bcr.getSession() == null)
      {
        return false;
      }
      BFoxSession session = (BFoxSession)bcr.getSession();
      if (session.isConnected() == false)
      {
        return false;
      }
    }
    
    return true;
  }
  
  public boolean partiallyConnected()
  {
    if (options.getConsoleList().size() <= 0)
    {
      return false;
    }

    // True only between the two extremes: not fully connected, yet some registered recipient is
    // still mounted.
    if (fullyConnected())
    {
      return false;
    }
    
    Enumeration recips = recipients.keys();
    while (recips.hasMoreElements())
    {
      BConsoleRecipient bcr = (BConsoleRecipient)recipients.get(recips.nextElement());
      if (bcr.isMounted())
      {
        return true;
      }
    }
    return false;
  }

//////////////////////////////////////////////////////////////////////////
// Info
//////////////////////////////////////////////////////////////////////////
  
  public boolean serviceRunning()
  {
    // Asks the service manager by this type's info rather than reading the running field.
    return getManager().isRunning(getType().getTypeInfo());
  }
  
  protected BWbShell getToolWbShell()
  {
    // Returns the first shell that is a BWbShell. With none, the index reaches the array length
    // and the access throws, which is caught and returns null.
    BWidgetShell[] shells = BWidget.getApplication().getShells();
    if (shells.length > 0)
    {
      int i = 0;
      while (i < shells.length && (shells[i] instanceof BWbShell == false))
      {
        i++;
      }
  
      try
      {
        return (BWbShell)shells[i];
      }
      catch (Exception e)
      {
        return null;
      }
    }
    return null;
  }
    
  /**
   * The first matching case picks the image: gray when not fully connected, white for 0/0, yellow
   * when acked > 0 and unacked is 0, green when no source is alarmed, otherwise red. For example,
   * a connected 3/0 shows yellow and a connected, alarmed 1/2 shows red.
   */
  protected void updateTrayIcon(int acked, int unacked, boolean amIAlarmed)
  {
    if (running || activeViewCount > 0)
    {
      if (options.getTrayIconEnabled())
      {
        if (trayIcon == null)
        {
          trayIcon = new BTrayIcon();
        }
        
        int baseImg = activeTrayIconImg;
        if (fullyConnected() == false)
        {
          baseImg = inactiveTrayIconImg;
        }
        else if (acked == 0 && unacked == 0)
        {
          baseImg = clearedTrayIconImg;
        }
        else if (acked > 0 && unacked == 0)
        {
          baseImg = unackedTrayIconImg;
        }
        else if (amIAlarmed == false)
        {
          baseImg = normalTrayIconImg;
        }
        
        // The tooltip reads the display name, then "acked / unacked" counts from the lexicon, for
        // example "...: 3 acked / 0 unacked alarms".
        trayIcon.updateTrayIcon(baseImg, lexicon.getText("AlarmPortalTool.displayName") + ": " + acked + " " + lexicon.getText("trayIcon.acked") + " / " + unacked + " " + lexicon.getText("trayIcon.unackedAlarms"));
        if (trayIcon.isShowing() == false)
        {
          trayIcon.show();
        }
        
        // Status checks are rescheduled only when the icon is not gray.
        if (baseImg != inactiveTrayIconImg)
        {
          if (updateTicket != null)
          {
            updateTicket.cancel();
          }
          
          updateTicket = Clock.schedulePeriodically(this,
                                                    BRelTime.make(30000),
                                                    updateConnectionStatus,
                                                    null);
        }
      }
      else if (trayIcon != null && trayIcon.isShowing())
      {
        trayIcon.hide();
      }
    }
  }
  
  /**
   * The dialog is created under the lock or, if it exists, made visible; the counts, last alarm
   * and connected flag are then updated outside the lock. Each fullyConnected call scans every
   * console record.
   */
  protected void showAlarmDialog(int acked, int unacked, boolean amIAlarmed, BAlarmRecord ar)
  {
    if ((running || activeViewCount > 0 ) && options.getAlarmPopupEnabled())
    {
      synchronized (ALARM_DIALOG_LOCK)
      {
        if (alarmDialog == null)
        {
          alarmDialog = new BAlarmDialog(this,
                                         lexicon.getText("AlarmPortalTool.displayName"),
                                         alarmImg,
                                         ar, acked, unacked,
                                         options.getAlarmPopupAlwaysOnTop(),
                                         options.getAlarmPopupUncloseable());
          alarmDialog.open();
        }
        else
        {
          alarmDialog.setVisible(true);
        }
      }

      alarmDialog.setFullyConnected(fullyConnected());
      
      alarmDialog.updateAlarmCounts(acked, unacked, amIAlarmed);
      
      alarmDialog.updateLastAlarm(ar);
      
      alarmDialog.setFullyConnected(fullyConnected());
      
      if (fullyConnected())
      {
        if (updateTicket != null)
        {
          updateTicket.cancel();
        }
        
        updateTicket = Clock.schedulePeriodically(this,
                                                  BRelTime.make(30000),
                                                  updateConnectionStatus,
                                                  null);
      }
    }
  }
  
  /**
   * Does nothing when no dialog exists; a hidden dialog is made visible and reopened.
   */
  protected void updateLastAlarm(BAlarmRecord ar)
  {
    if (alarmDialog != null)
    {
      alarmDialog.updateLastAlarm(ar);
      if (alarmDialog.isVisible() == false)
      {
        alarmDialog.setVisible(true);
        alarmDialog.open();
      }
    }
  }
  
  /**
   * Only drops the reference, so the next showAlarmDialog builds a new dialog.
   */
  public void closeAlarmDialog()
  {
    if (alarmDialog != null)
    {
      alarmDialog = null;
    }
  }
  
  protected void viewActivated()
  {
    activeViewCount++;
  }
  
  /**
   * Saves the popup position while a dialog exists. When the last view goes away, it closes the
   * dialog, detaches and hides the tray icon, and stops the service state if the manager no longer
   * runs it, ignoring failures.
   */
  protected void viewDeactivated()
  {
    if (alarmDialog != null)
    {
      options.setPopupPosition(BPoint.make(alarmDialog.getScreenBounds().x(),
                                           alarmDialog.getScreenBounds().y()));
      options.save();
    }
    
    activeViewCount--;
    if (activeViewCount == 0)
    {
      synchronized (ALARM_DIALOG_LOCK)
      {
        if (alarmDialog != null)
        {
          alarmDialog.close();
        }
      }
      
      if (trayIcon != null)
      {
        trayIcon.removeTrayIconListener(this);
        if (trayIcon.isShowing())
        {
          trayIcon.hide();
        }
      }
      
      if (serviceRunning() == false)
      {
        try
        {
          serviceStopped();
        }
        catch (Exception e)
        {
        }
      }
    }
  }
  
////////////////////////////////////////////////////////////////
// Platform
////////////////////////////////////////////////////////////////

  @Override
  public void serviceStarted() throws Exception
  {
    // Set before doConnect so that the tray and dialog calls inside it are not gated off.
    running = true;  
    
    // The alarm and source state maps are recreated here.
    alarms = new Hashtable();
    sourceStates = new Hashtable();
    
    try
    {
      doConnect();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    
    updateTrayIcon(acked, unacked, sourcesInAlarm);

    showAlarmDialog(acked, unacked, sourcesInAlarm, null);
    
    // Paired with removeTrayIconListener in serviceStopped and viewDeactivated.
    if (trayIcon != null)
    {
      trayIcon.addTrayIconListener(this);
    }
  }
  
  /**
   * Supplies the dialog title, the tray tooltip text and the connection error messages.
   */
  public static final UiLexicon lexicon =
    new UiLexicon(BAlarmPortalTool.class);
  
  private static final BIcon icon = BIcon.std("alarm.png");
  public static final Log logger = Log.getLog("alarm");

  
////////////////////////////////////////////////////////////////
// Platform
////////////////////////////////////////////////////////////////

  @Override
  public void serviceStopped() throws Exception
  {
    // Cleared before the maps are nulled so processAlarm stops reading them.
    running = false;
    
    alarms = null;
    sourceStates = null;

    BConsoleRecordList consoles = options.getConsoleList();
    
    for (int i = 0; i < consoles.size(); i++)
    {
      try
      {
        // channel(null) returns null, so an unregistered console throws here; each failure is
        // ignored so the remaining consoles are still unregistered.
        channel(getRecipientForRecord(consoles.get(i))).unregister((BAlarmConsole)null);
      }
      catch (Exception ex)
      {
      }
    }
    
    // Only destroy the tray icon if this is the last view deactivating, but in
    // the service stopped method, since we may hide the tray icon when we stop
    // (but it may come back again if there's a view open that hasn't stopped
    // yet)
    if (activeViewCount == 0)
    {
      if (trayIcon != null)
      {
        trayIcon.removeTrayIconListener(this);
        if (trayIcon.isShowing())
        {
          trayIcon.hide();
        }
      }
      
      // Persists options, including a popup position recorded by onAlarmDialogClosed.
      options.save();
      
      synchronized (ALARM_DIALOG_LOCK)
      {
        if (alarmDialog != null)
        {
          alarmDialog.close();
        }
        alarmDialog = null;
      }
      trayIcon = null;
    }
    
    if (reconnectTicket != null)
    {
      reconnectTicket.cancel();
    }
  }
  
  public void onTrayIconClicked(BTrayIcon icon)
  {
  }
  
  public void onTrayIconDoubleClicked(BTrayIcon icon)
  {
    // When the tray icon is dbl-clicked, open its view
    try
    {
      // Opens this tool's nav ord in the workbench shell; failures such as a missing shell are
      // ignored.
      getToolWbShell().hyperlink(getNavOrd());
    }
    catch (Exception ex)
    {
    }
  }
  
  public void onAlarmDialogHyperlink(BAlarmDialog dialog, BOrd target)
  {
    try
    {
      // Opens the dialog's target in a new tab of the first workbench shell.
      getToolWbShell().hyperlink(new HyperlinkInfo(target, BHyperlinkMode.newTab));
    }
    catch (Exception ex)
    {
    }
  }

  public void onAlarmDialogClosed(BAlarmDialog dialog)
  {
    // The position is recorded here but saved only later, by viewDeactivated or serviceStopped.
    options.setPopupPosition(BPoint.make(dialog.getScreenBounds().x(),
                                         dialog.getScreenBounds().y()));
    alarmDialog = null;
  }
 
////////////////////////////////////////////////////////////////
// Jobs
////////////////////////////////////////////////////////////////

  public void doScanForReconnect()
    throws Exception
  {
    // Does nothing without configured consoles or registered recipients; otherwise it reconnects
    // each unmounted recipient with its stored record and the last view.
    if (options.getConsoleList().size() <= 0)
    {
      return;
    }
    
    if (recipients.size() == 0)
    {
      return;
    }
    
    Enumeration keys = recipients.keys(); 
    while (keys.hasMoreElements())
    {
      // The try sits inside the loop so one failed reconnect does not stop the rest.
      try
      {
        BConsoleRecipient cr = (BConsoleRecipient)recipients.get(keys.nextElement());
        if (cr.isMounted() == false)
        {
          connectToServer(view, getRecordForRecipient(cr));
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  @Override
  public AgentList getAgents(Context cx)
  {
    // Removes the two console views from the agents offered on this tool.
    AgentList list = super.getAgents( cx );
    list.remove("alarm:AlarmConsole");
    list.remove("alarm:PortalAlarmConsole");
    
    return list;
  }

  @Override
  public BIcon getIcon() { return icon; }

  
  /**
   * Class objects are loaded on first use by loadClass and cached for the typed Arrays.
   */
  static Class consoleRecipientClass;
  static Class ordClass;
  
 
  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, so no checked exception is needed.
   */
  static Class loadClass(String s)
  {
    try
    {
      return Class.forName(s);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
