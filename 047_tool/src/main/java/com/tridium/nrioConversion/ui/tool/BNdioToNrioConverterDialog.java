/*
 * Rebuilds every BNrioNetwork subtree found in a remote station as newly created components of the
 * matching types, driven from a dialog that collects host, port, TLS flag and credentials. Run
 * starts a worker thread that calls convert, which opens a Fox session, requires a super user, and
 * checks the station's nrio module version against this module's declared nrio dependency. It then
 * walks the station from its root with process, which hands each network to the recursive
 * ndioToNrio. ndioToNrio builds a replacement for each component, recurses into its children with
 * the replacement as their parent, and swaps the replacement in under the same slot name. If the
 * rename box is ticked, renameToNrio then rewrites the display names of networks and devices,
 * while a second thread animates a progress message until convert finishes.
 */
package com.tridium.nrioConversion.ui.tool;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nrio.ext.BLinearCalibrationExt;
import com.tridium.nrio.points.BNrioPointDeviceExt;
import com.tridium.nrio.points.BUiProxyExt;
import com.tridium.nrio.types.BFixedWindowRateType;
import com.tridium.nrio.types.BSlidingWindowRateType;
import com.tridium.nrio.types.BTriggerRateType;
import com.tridium.nre.util.IPAddressUtil;
import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.BNrio34Module;
import com.tridium.nrio.BNrioDevice;
import com.tridium.nrio.BNrioDeviceFolder;
import com.tridium.nrio.BNrioNetwork;
import com.tridium.nrio.conv.BNrioShunt500OhmConversion;
import com.tridium.nrio.conv.BNrioTabularThermistorConversion;
import com.tridium.nrio.conv.BNrioThermistorType3Conversion;
import com.tridium.nrio.enums.BNrio16CounterSelectEnum;
import com.tridium.nrio.points.BNrio16PointFolder;
import com.tridium.nrio.points.BNrio16Points;
import com.tridium.nrio.points.BNrio16ProxyExt;
import com.tridium.nrio.points.BNrio34PriSecPoints;
import com.tridium.nrio.points.BNrioBooleanInputProxyExt;
import com.tridium.nrio.points.BNrioCounterInputProxyExt;
import com.tridium.nrio.points.BNrioRelayOutputProxyExt;
import com.tridium.nrio.points.BNrioResistiveInputProxyExt;
import com.tridium.nrio.points.BNrioVoltageInputProxyExt;
import com.tridium.nrio.points.BNrioVoltageOutputProxyExt;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.ui.BOptionDialog;
import com.tridium.util.ComponentTreeCursor;
import com.tridium.workbench.auth.BCnxConfigPane;
import com.tridium.workbench.auth.BUsernameAndPasswordFE;
import com.tridium.workbench.fieldeditors.BBooleanFE;

import java.io.IOException;
import java.net.ConnectException;

import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.control.BControlPoint;
import javax.baja.control.BPointExtension;
import javax.baja.data.BIDataValue;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.driver.point.BProxyConversion;
import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.registry.DependencyInfo;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BICredentials;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.commands.WordWrap;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.net.ssl.SSLHandshakeException;

public class BNdioToNrioConverterDialog extends BOptionDialog
{

/////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public BNdioToNrioConverterDialog(BWidget owner)
    throws Exception
  {
    // The dialog is built with only OK and Cancel; addContent relabels them as Run and Close.
    super(owner,
      lex.getText("NdioToNrioConverter.displayName"),
      new BEdgePane(), BOptionDialog.OK | BOptionDialog.CANCEL,
      null, null);

    // The pane is 15 rows by 60 columns, and the opening message is wrapped to the same 60 columns
    // so it fits without horizontal scrolling.
    resultsPane = new BTextEditorPane(
      getLexWrapped("NdioToNrioConverter.openingMessage", resultsColumns), resultsRows, resultsColumns, false);

    // addContent places resultsPane into the layout, so the pane must be built first.
    addContent();
  }

  private void addContent()
  {
    // This is the BEdgePane handed to the super constructor.
    BEdgePane content = (BEdgePane)getContent();

    // Two columns, so each addLabelRow call fills exactly one row with a label and its editor.
    BGridPane pane = new BGridPane(2);

    addLabelRow(pane, "NdioToNrioConverter.host", hostFE);

    // convert parses this text with Integer.parseInt, so non-numeric input fails there and is
    // reported through the generic exception message.
    portFE.setText("4911");
    addLabelRow(pane, "NdioToNrioConverter.port", portFE);

    useTlsFE.loadValue(BBoolean.make(true));
    addLabelRow(pane, "NdioToNrioConverter.useTls", useTlsFE);

    credsFE.loadValue(new BUsernameAndPassword());
    addLabelRow(pane, "NdioToNrioConverter.stationCredentials", credsFE);

    getOkButton().setText(lex.getText("NdioToNrioConverter.run"));
    getCancelButton().setText(lex.getText("NdioToNrioConverter.close"));

    // process reads this box after converting each network, so changing it during a run affects
    // only networks not yet reached.
    rename = new BCheckBox(lex.getText("NdioToNrioConverter.rename"), false);

    content.setTop(pane);
    content.setCenter(resultsPane);
    content.setBottom(rename);
  }

  /**
   * Builds the dialog, centres it on the owner widget and opens it.
   */
  public static void show(BWidget owner)
    throws Exception
  {
    BNdioToNrioConverterDialog dialog = new BNdioToNrioConverterDialog(owner);
    dialog.setBoundsCenteredOnOwner();
    dialog.open();
  }

  /**
   * Run does not close the dialog; the conversion runs on its own thread so the dialog keeps
   * handling events, and the remaining buttons close it with their matching result code.
   */
  public void doButtonPressed(BWidgetEvent event)
  {
    BWidget button = event.getWidget();

    if (button == getOkButton())
    {
      new Thread(new WorkerRunnable()).start();
    }

    if (button == getCancelButton())
    {
      close(BOptionDialog.CANCEL);
    }

    if (button == getYesButton())
    {
      close(BOptionDialog.YES);
    }

    if (button == getNoButton())
    {
      close(BOptionDialog.NO);
    }

    if (button == getDetailsButton())
    {
      toggleDetails();
    }
  }

  /**
   * Runs on the worker thread: it validates the host, connects, checks permissions and module
   * versions, converts, and writes exactly one outcome message into resultsPane.
   */
  public void convert()
  {
    BFoxSession foxSession = null;
    UpdateRunnable statusUpdater = new UpdateRunnable();

    // Validate the host and connect to the station.
    try
    {
      final String host = hostFE.getText();
      // An invalid host ends the run here with a message, before the buttons are disabled or the
      // status thread is started.
      if (!IPAddressUtil.isHostname(host))
      {
        resultsPane.setText(getLexWrapped("NdioToNrioConverter.invalidHost", resultsColumns));
        return;
      }
      // The ip: ord is resolved to the BHost that the session is made for.
      final BOrd sourceComponentOrd =  BOrd.make("ip:" + host);

      getOkButton().setEnabled(false);
      getCancelButton().setEnabled(false);

      // The status thread rewrites resultsPane once a second until end() is called in the finally
      // block, which is how the progress animation stops.
      new Thread(statusUpdater).start();

      enterBusy();

      // Both values come from the field editors at the moment Run is processed, so edits made
      // during a run do not affect it.
      BBoolean useTls = (BBoolean) useTlsFE.saveValue();
      BUsernameAndPassword creds = (BUsernameAndPassword) credsFE.saveValue();
      foxSession = getGetFoxSession((BHost)sourceComponentOrd.get(),
                    Integer.parseInt(portFE.getText()), useTls.getBoolean(),
                    creds.getUsername(), creds.getPassword().getValue());

      // The user service and user are leased so their state is loaded from the remote station
      // before being read.
      final BUserService userService = (BUserService)foxSession.getService(BUserService.TYPE);
      userService.lease();

      final BUser user = userService.getUser(foxSession.getUsername());
      user.lease();

      // A user without super-user permissions gets a message and nothing in the station is
      // changed.
      Boolean isSuperUser = user.getPermissions().isSuperUser();
      if(!isSuperUser)
      {
        resultsPane.setText(getLexWrapped("NdioToNrioConverter.superUserRequired", resultsColumns));
        return;
      }

      // Now get the nrio module version from the remote host. If none is installed, don't allow tool to continue.
      Version nrioVersion = (Version)foxSession.fw(404, "nrio", null, null, null);

      // Get the nrio version this tool depends on
      Version nrioDstVersion = null;
      // If this module declares no nrio dependency, nrioDstVersion stays null and only the
      // missing-module check below applies.
      for(DependencyInfo dependency: Sys.getModuleForClass(this.getClass()).getModuleInfo().getDependencies())
      {
        if("nrio".equals(dependency.getModuleName()))
        {
          nrioDstVersion = dependency.getVendorVersion();
          break;
        }
      }

      // Don't allow an export to a station whose nrio is missing or older than the version this tool depends on
      if ((nrioVersion == null) || nrioVersion.isNull())
      {
        // A station with no nrio module at all reports the required version together with the
        // noNrio text.
        String msg = lex.getText("NdioToNrioConverter.badNrioVersion", new Object[] {nrioDstVersion}) + " "
         + lex.getText("NdioToNrioConverter.noNrio");
        msg = WordWrap.wrap(msg, resultsColumns);
        resultsPane.setText(msg);
        return;
      }
      else if ((nrioDstVersion != null) && (nrioVersion.compareTo(nrioDstVersion) < 0))
      {
        // For example, a station nrio of 1.2 against a declared dependency of 1.4 gives compareTo
        // < 0, so both versions are reported and no conversion happens.
        String msg = lex.getText("NdioToNrioConverter.badNrioVersion", new Object[] {nrioDstVersion}) + " "
          + lex.getText("NdioToNrioConverter.nrioVersion", new Object[] {nrioVersion});
        msg = WordWrap.wrap(msg, resultsColumns);
        resultsPane.setText(msg);
        return;
      }

      final BOrd hteOrd = BOrd.make("station:|slot:/");

      // The root component of the station, resolved through the session opened above.
      final BComponent hte = (BComponent) hteOrd.get(foxSession);

      // process sets foundNetwork when it converts at least one network, which picks the message
      // below.
      process(hte);

      if(foundNetwork)
      {
        resultsPane.setText(getLexWrapped("NdioToNrioConverter.result.conversionSuccess", resultsColumns));
      }
      else
      {
        resultsPane.setText(getLexWrapped("NdioToNrioConverter.result.nothingToConvert", resultsColumns));
      }
    }
    catch(AuthenticationException e)
    {
      // SSLHandshakeException and ConnectException are subclasses of IOException, so they must be
      // caught before it to get their own messages.
      resultsPane.setText(getLexWrapped("NdioToNrioConverter.authFail", resultsColumns));
    }
    catch(LocalizableRuntimeException e)
    {
      resultsPane.setText(WordWrap.wrap(e.getMessage(), resultsColumns));
    }
    catch(SSLHandshakeException e)
    {
      resultsPane.setText(getLexWrapped("NdioToNrioConverter.handshakeException", resultsColumns));
    }
    catch(ConnectException e)
    {
      resultsPane.setText(getLexWrapped("NdioToNrioConverter.connectException", resultsColumns));
    }
    catch(IOException e)
    {
      resultsPane.setText(getLexWrapped("NdioToNrioConverter.ioException", resultsColumns));
    }
    catch (Exception e)
    {
      // Anything else shows the saveException text followed by the exception's toString, and the
      // stack trace is printed.
      resultsPane.setText(getLexWrapped("NdioToNrioConverter.saveException", resultsColumns) + e.toString());
      e.printStackTrace();
    }
    finally
    {
      // The finally block runs on every path, including the early returns, so the status thread is
      // stopped and Run and Close are enabled again.
      exitBusy();
      statusUpdater.end();
      getOkButton().setEnabled(true);
      getCancelButton().setEnabled(true);
    }
  }


/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNdioToNrioConverterDialog.class);

  /**
   * Texts are looked up in the lexicon of BNdioToNrioConverter, so every key used here must exist
   * there.
   */
  private static final Lexicon lex    = Lexicon.make(BNdioToNrioConverter.class);

  private static final int resultsRows = 15;
  /**
   * resultsColumns is also the wrap width for every message written to resultsPane.
   */
  private static final int resultsColumns = 60;

  private BCnxConfigPane hostPane;
  private final BTextEditorPane resultsPane;

  /**
   * Written by process and read by convert to choose between the success and nothing-to-convert
   * messages.
   */
  boolean foundNetwork = false;

  public BTextField hostFE = new BTextField();
  public BTextField portFE = new BTextField();
  public BBooleanFE useTlsFE = new BBooleanFE();

  private BUsernameAndPasswordFE credsFE = new BUsernameAndPasswordFE();

  private BCheckBox rename;

  private static final BFacets TIMESTAMP_FORMAT =
    BFacets.make(new String[] { "timeFormat", "showDate", "showTime", "showSeconds", "showMilliseconds"},
                 new BIDataValue[] { BString.make("YYYYMMDD_HHmmss"), BBoolean.TRUE, BBoolean.TRUE, BBoolean.TRUE, BBoolean.TRUE});
  

/////////////////////////////////////////////////////////////////
// Utility methods
/////////////////////////////////////////////////////////////////

  private static BFoxSession getGetFoxSession(
    BHost hst,
    int port,
    boolean useTls,
    String uname,
    String pword) throws Exception
  {
    // Returns a connected session for the host, port and TLS setting, connecting with the given
    // credentials when the session is not yet connected.
    BUsernameAndPassword c = new BUsernameAndPassword(uname, pword);

    // Create a new session if missing
    BFoxSession session = BFoxSession.make(hst, port, useTls);
    // BFoxSession.make can hand back a session that is already connected, so the credentials are
    // only applied directly when it is not.
    if (!session.isConnected())
    {
      session.setCredentials(c);
      session.connect();
    }
    else // Reconnect required?
    {
      boolean disconnect = false;
      // A different username forces a disconnect and a reconnect with the new credentials, while
      // the same username with non-password credentials or a different password throws
      // AuthenticationException, which convert reports as an authentication failure.
      if (!uname.equals(session.getUsername())) // Username changed
      {
        disconnect = true;
      }
      else
      {
        BICredentials currentCrednetials = session.getCredentials();
        if (!(currentCrednetials instanceof BUsernameAndPassword)) // Type changed
        {
          throw new AuthenticationException();
        }

        BUsernameAndPassword up = (BUsernameAndPassword)currentCrednetials;

        if (!pword.equals(up.getPassword().getValue())) // Password changed
        {
          throw new AuthenticationException();
        }
      }

      if (disconnect)
      {
        session.disconnect();

        session.setCredentials(c);
        session.connect();
      }
    }

    return session;
  }

  /**
   * Wraps the lexicon text to the given column count so it fits the results pane.
   */
  public static String getLexWrapped(String key, int columns)
  {
    String value = lex.getText(key);
    return WordWrap.wrap(value, columns);
  }

  /**
   * Adds the label and then the value, so in the two-column grid they land side by side on one
   * row.
   */
  private static void addRow(BGridPane pane, BWidget label, BValue value)
  {
    pane.add(null, label);
    pane.add(null, value);
  }

  /**
   * Appends a colon to the localized label text.
   */
  private static void addLabelRow(BGridPane pane, String key, BValue value)
  {
    BLabel label = new BLabel(lex.getText(key) + ":");
    addRow(pane, label, value);
  }

  /**
   * Calls convert off the thread that delivered the button event.
   */
  private class WorkerRunnable implements Runnable
  {
    public void run()
    {
      convert();
    }
  }

  /**
   * Cycles through four texts, one per second: "Processing", then with one, two and three " ."
   * suffixes, then back to none.
   */
  private class UpdateRunnable implements Runnable
  {
    public void run()
    {
      String dots = "Processing";
      int index = 0;
      while (!done)
      {
        String buf = dots;
        for (int i = 0; i < index; i++)
        {
          buf = buf + " .";
        }
        resultsPane.setText(buf);
        // An interrupt only cuts the sleep short; the loop keeps running until done is set.
        try { Thread.sleep(1000); } catch (InterruptedException ignore) {}
        index = index == 3 ? 0 : index + 1;
      }
    }
    /**
     * The loop sees the flag on its next check, after its current sleep.
     */
    public void end()
    {
      done = true;
    }
    private boolean done = false;
  }

  /**
   * Depth-first search from comp: each component is leased so its children can be read, and a
   * BNrioNetwork is converted whole, so the search does not descend into it.
   */
  public void process(BComponent comp) throws Exception
  {
    comp.lease();
    if (comp instanceof BNrioNetwork)
    {
      BNrioNetwork src = (BNrioNetwork) comp;
      // Parent and name are taken before conversion, because ndioToNrio replaces the network in
      // its parent under the same name.
      BComponent parent = (BComponent) src.getParent();
      String id = src.getName();
      ndioToNrio(src, parent);
      if(rename.getSelected())
      {
        // Looked up again by name so the rename applies to the converted network, not the replaced
        // source.
        BComponent child = (BComponent) parent.get(id);
        renameToNrio(child);
      }
      foundNetwork = true;
    }
    else
    {
      for (BComponent child : comp.getChildComponents())
        process(child);
    }
  }

  /**
   * Walks c's subtree, and for each network or device takes the display-name format stored on its
   * parent, or its current display name when there is none, passes it through ndioToNrioName and
   * stores the result on the parent.
   */
  public static void renameToNrio(BComponent c)
  {
    final ComponentTreeCursor cursor = new ComponentTreeCursor(c, null);
    while(cursor.next())
    {
      BObject obj = cursor.get();
      if(obj instanceof BNrioNetwork || obj instanceof BNrioDevice)
      {
        BComponent src = (BComponent) obj;
        BComponent parent = (BComponent) src.getParent();
        BFormat format = src.getDisplayNameFormat(src.getPropertyInParent());
        String name = null;
        if(format !=null)
          name = ndioToNrioName(format.getFormat());
        else
          name = ndioToNrioName(src.getDisplayName(null));
        parent.lease();
        parent.setDisplayName(src.getPropertyInParent(), BFormat.make(name),null);
      }
    }
  }

  /**
   * Builds dst for src by type, copies src's handle onto it, recurses into src's child components
   * with dst as their parent, copies dynamic simple values, and finally puts dst into parent under
   * src's name.
   */
  public static void ndioToNrio(BComponent src, BComponent parent)
  {
    src.lease(1);
    BComponent dst;

    if (src instanceof BNrioNetwork)
    {
      dst = ndioToNrioNetwork((BNrioNetwork) src);
    }
    else if (src instanceof BNrioDeviceFolder)
    {
      dst = ndioToNrioBoardFolder((BNrioDeviceFolder) src);
    }
    else if (src instanceof BNrioDevice)
    {
      dst = ndioToNrioBoard((BNrioDevice) src);
    }
    else if (src instanceof BNrioPointDeviceExt)
    {
      dst = ndioToNrioPoints((BNrioPointDeviceExt) src, parent);
    }
    else if (src instanceof BNrio16PointFolder)
    {
      dst = ndioToNrioPointFolder((BNrio16PointFolder) src);
    }
    else if (src instanceof BControlPoint)
    {
      dst = ndioToNrioPoint((BControlPoint) src);
    }
    else
    {
      // Any other component is deep-copied; its child components are then converted by the loop
      // below and re-added by name, replacing the copied children with non-frozen slots.
      dst = (BComponent) src.newCopy(true);
    }

    String id = src.getName();
    // A frozen slot already exists on the newly built parent, so the existing child there becomes
    // the target, and the whole subtree is skipped if the new parent has no such slot.
    if(src.getPropertyInParent().isFrozen())
    {
      // Handle Ndio id being equal to frozen property name, export to existing component
      dst = (BComponent) parent.get(id);
      if (dst == null)
      {
        // Don't export if this property wasn't expected
        return;
      }
    }

    ((ComponentSlotMap)dst.fw(1)).setHandle(src.getHandle());

    Property[] properties = src.getPropertiesArray();
    for (Property p : properties)
    {
      BValue v = src.get(p);

      if (src instanceof BControlPoint && v instanceof BLinearCalibrationExt)
      {
        // The point converter has already built this extension on dst.
        continue;
      }

      // Children are converted with dst as their parent, so for example ndioToNrioPoints sees the
      // already-built 16 or 34 module.
      if (v instanceof BComponent)
      {
        ndioToNrio((BComponent)v, dst);
      }
      else
      {
        // Only dynamic simple values are copied; frozen simple values keep the defaults set by the
        // type-specific converters.
        if (p.isDynamic())
        {
          if (dst.getProperty(p.getName()) != null)
          {
            dst.set(p.getName(), v.newCopy(true));
          }
          else
          {
           dst.add(p.getName(), v.newCopy(true));
          }
        }
      }
     }

    // At the top level parent is the source network's own parent, so the original is removed and
    // the fully built dst takes its slot under the same name.
    if(!src.getPropertyInParent().isFrozen())
    {
      if(parent.getProperty(id) != null)
      {
        parent.remove(id);
      }
      parent.add(id, dst);
    }
  }

  /**
   * Copies the enabled flag, alarm source info, tuning policies, ping enable and alarm-on-failure,
   * and poll enable; child components are added afterwards by ndioToNrio.
   */
  public static BNrioNetwork ndioToNrioNetwork(BNrioNetwork src)
  {
    BNrioNetwork dst = new BNrioNetwork();

    dst.setEnabled(src.getEnabled());
    dst.setAlarmSourceInfo((BAlarmSourceInfo) src.getAlarmSourceInfo().newCopy(true));
    dst.setTuningPolicies((BTuningPolicyMap) src.getTuningPolicies().newCopy(true));

    BPingMonitor srcPm = src.getMonitor();
    BPingMonitor destPm = dst.getMonitor();
    destPm.setPingEnabled(srcPm.getPingEnabled());
    destPm.setAlarmOnFailure(srcPm.getAlarmOnFailure());

    dst.getPollScheduler().setPollEnabled(src.getPollScheduler().getPollEnabled());

    return dst;
  }

  /**
   * Returns an empty folder; ndioToNrio fills it with converted children.
   */
  public static BNrioDeviceFolder ndioToNrioBoardFolder(BNrioDeviceFolder src)
  {
    BNrioDeviceFolder dst = new BNrioDeviceFolder();

    return dst;
  }

  /**
   * Picks the module type from the channel addresses used under the source device: any BUiProxyExt
   * with an instance above 8, or any other BNrio16ProxyExt above 4, selects the 34 module.
   */
  public static BNrioDevice ndioToNrioBoard(BNrioDevice src)
  {
    src.lease(Integer.MAX_VALUE);
    ComponentTreeCursor c = new ComponentTreeCursor(src, null);

    boolean is34Module = false;

    // Find an NdioProxyExt with an address beyond the channel count of a 16 module
    while (c.next() && !is34Module)
    {
      BObject o = c.get();
      if (o instanceof BNrio16ProxyExt)
      {
        // For example, a UI proxy at instance 9 (9 > 8) or a non-UI proxy at instance 5 (5 > 4)
        // sets is34Module, and the loop stops at that first match.
        int maxChannel = o instanceof BUiProxyExt ? 8 : 4;
        BNrio16ProxyExt proxy = (BNrio16ProxyExt) o;
        if (proxy.getInstance() > maxChannel)
        {
          is34Module = true;
        }
      }
    }

    // BNrio34Module is assigned to a BNrio16Module variable, so it is a subclass and the copied
    // settings below apply to both.
    BNrio16Module dst = is34Module ? new BNrio34Module() : new BNrio16Module();

    dst.setEnabled(src.getEnabled());
    dst.setAlarmSourceInfo((BAlarmSourceInfo) src.getAlarmSourceInfo().newCopy(true));

    return dst;
  }

  /**
   * dstParent is the module already built for the enclosing device, so a 34 module gets
   * BNrio34PriSecPoints and anything else gets BNrio16Points.
   */
  public static BNrio16Points ndioToNrioPoints(BNrioPointDeviceExt src, BComponent dstParent)
  {
    BNrio16Points dst;

    if (dstParent instanceof BNrio34Module)
    {
      dst = new BNrio34PriSecPoints();
    }
    else
    {
      dst = new BNrio16Points();
    }

    return dst;
  }

  public static BNrio16PointFolder ndioToNrioPointFolder(BNrio16PointFolder src)
  {
    BNrio16PointFolder dst = new BNrio16PointFolder();

    return dst;
  }

  /**
   * Deep-copies the point, then replaces a linear calibration extension and a BNrio16ProxyExt on
   * the copy with newly built ones, carrying over their settings.
   */
  public static BControlPoint ndioToNrioPoint(BControlPoint src)
   {
    BControlPoint dst = (BControlPoint) src.newCopy(true);
    BPointExtension[] exts = src.getExtensions();

    for(int i = 0; i < exts.length; ++i)
    {
      BPointExtension srcExt = exts[i];

      if (srcExt instanceof BLinearCalibrationExt)
      {
        BLinearCalibrationExt ndioLcExt = (BLinearCalibrationExt) srcExt;
        com.tridium.nrio.ext.BLinearCalibrationExt nrioLcExt = new com.tridium.nrio.ext.BLinearCalibrationExt();
        nrioLcExt.setUnits(ndioLcExt.getUnits());
        nrioLcExt.setOffset(ndioLcExt.getOffset());
        nrioLcExt.setScale(ndioLcExt.getScale());
        // Setting under the source extension's slot name replaces the copied extension on dst.
        dst.set(ndioLcExt.getName(), nrioLcExt);
      }
      else if(srcExt instanceof BNrio16ProxyExt)
      {
        BNrio16ProxyExt dstExt = null;
        BNrio16ProxyExt ndioProxyExt = (BNrio16ProxyExt) srcExt;
        // The old proxy's settings are captured first so they can be applied to whichever new
        // proxy type is chosen below.
        boolean oldEnabled = ndioProxyExt.getEnabled();
        int oldAddress = ndioProxyExt.getInstance();
        String oldTuningPolicyName = ndioProxyExt.getTuningPolicyName();
        BFacets oldDeviceFacets = ndioProxyExt.getDeviceFacets();

        BProxyConversion oldConversion = ndioProxyExt.getConversion();

        BProxyConversion newConversion = null;
        // Known conversions are replaced with newly made or default instances, and any other
        // conversion object is kept as is.
        if(oldConversion instanceof BNrioShunt500OhmConversion)
          newConversion = BNrioShunt500OhmConversion.make();
        else if(oldConversion instanceof BNrioTabularThermistorConversion)
          newConversion = BNrioTabularThermistorConversion.make();
        else if(oldConversion instanceof BNrioThermistorType3Conversion)
          newConversion = BNrioThermistorType3Conversion.DEFAULT;
        else // If this is a user-defined conversion, it is preserved
          newConversion = oldConversion;

        BPollFrequency oldPollFrequency = ndioProxyExt.getPollFrequency();

        if(srcExt instanceof BNrioBooleanInputProxyExt)
        {
          dstExt = new BNrioBooleanInputProxyExt();
        }
        else if (srcExt instanceof BNrioRelayOutputProxyExt)
        {
          dstExt = new BNrioRelayOutputProxyExt();
        }
        else if (srcExt instanceof BNrioCounterInputProxyExt)
        {
          final BNrioCounterInputProxyExt ndioCounterProxyExt = (BNrioCounterInputProxyExt) srcExt;
          // The output select is carried over by ordinal, so the enum positions must line up
          // between source and target.
          final int counterSelectOrdinal = ndioCounterProxyExt.getOutputSelect().getOrdinal();
          final double oldRate = ndioCounterProxyExt.getRate();
          final BTypeSpec oldRateCalcType = ndioCounterProxyExt.getRateCalcType();
          final float oldScale = ndioCounterProxyExt.getRateCalc().getScale();
          final BNrioCounterInputProxyExt nrioCounterProxyExt = new BNrioCounterInputProxyExt();
          // The rate calculation is rebuilt per its type spec with the old scale; a type matching
          // none of the three branches leaves the new extension's default rate calculation.
          if (oldRateCalcType.equals(BTriggerRateType.TYPE.getTypeSpec()))
          {
            nrioCounterProxyExt.setRateCalcType(com.tridium.nrio.types.BTriggerRateType.TYPE.getTypeSpec());
            com.tridium.nrio.types.BTriggerRateType triggerRateType = new com.tridium.nrio.types.BTriggerRateType();
            triggerRateType.setScale(oldScale);
            nrioCounterProxyExt.setRateCalc(triggerRateType);
          }
          else if (oldRateCalcType.equals(BFixedWindowRateType.TYPE.getTypeSpec()))
          {
            BRelTime interval = ((BFixedWindowRateType) ndioCounterProxyExt.getRateCalc()).getInterval();
            nrioCounterProxyExt.setRateCalcType(com.tridium.nrio.types.BFixedWindowRateType.TYPE.getTypeSpec());
            com.tridium.nrio.types.BFixedWindowRateType fixedWindowRateType = new com.tridium.nrio.types.BFixedWindowRateType();
            fixedWindowRateType.setInterval(interval);
            fixedWindowRateType.setScale(oldScale);
            nrioCounterProxyExt.setRateCalc(fixedWindowRateType);
          }
          else if (oldRateCalcType.equals(BSlidingWindowRateType.TYPE.getTypeSpec()))
          {
            final BRelTime oldWindowInterval = (BRelTime) ndioCounterProxyExt.getRateCalc().get("interval");
            final BRelTime interval = ((BFixedWindowRateType) ndioCounterProxyExt.getRateCalc()).getInterval();
            final int windows = ((BSlidingWindowRateType) ndioCounterProxyExt.getRateCalc()).getWindows();
            nrioCounterProxyExt.setRateCalcType(com.tridium.nrio.types.BSlidingWindowRateType.TYPE.getTypeSpec());
            com.tridium.nrio.types.BSlidingWindowRateType slidingWindowRateType = new com.tridium.nrio.types.BSlidingWindowRateType();
            slidingWindowRateType.setInterval(interval);
            slidingWindowRateType.setWindows(windows);
            slidingWindowRateType.setScale(oldScale);
            nrioCounterProxyExt.setRateCalc(slidingWindowRateType);
          }
          nrioCounterProxyExt.setOutputSelect(BNrio16CounterSelectEnum.make(counterSelectOrdinal));
          nrioCounterProxyExt.setRate(oldRate);
          dstExt = nrioCounterProxyExt;
        }
        else if (srcExt instanceof BNrioResistiveInputProxyExt)
        {
          dstExt = new BNrioResistiveInputProxyExt();
        }
        else if (srcExt instanceof BNrioVoltageInputProxyExt)
        {
          dstExt = new BNrioVoltageInputProxyExt();
        }
        else if (srcExt instanceof BNrioVoltageOutputProxyExt)
        {
          dstExt = new BNrioVoltageOutputProxyExt();
        }
        else
        {
          // A proxy type not listed here is skipped, leaving the copied proxy extension on dst.
          continue;
        }

        // Address and enabled state are applied to every new proxy type.
        dstExt.setInstance(oldAddress);
        dstExt.setEnabled(oldEnabled);

        // An empty or null tuning policy name leaves the new extension's default.
        if(oldTuningPolicyName != null && !oldTuningPolicyName.isEmpty())
          dstExt.setTuningPolicyName(oldTuningPolicyName);
        if(oldDeviceFacets != null)
          dstExt.setDeviceFacets(oldDeviceFacets);

        // Preserve the conversion
        if(oldConversion != null)
          dstExt.setConversion(newConversion);
        if(oldPollFrequency != null)
          dstExt.setPollFrequency(oldPollFrequency);

        // Replaces the proxy extension on the copied point with the new one.
        dst.setProxyExt(dstExt);
      }
    }

    return dst;
  }

  /**
   * Migrate the Ndio names to NRIO names.
   * Locate any instances of "Ndio" in the string (case-insensitive) and replace
   * it with "Nrio" by smartly replacing the 'd' with the 'r', matching case in
   * the following fashion: "NDio" to "NRio", "ndio" to "nrio", and "nDio" to "nRio".
   * @param originalString the string(label) to migrate
   * @return the updated string with ndio's replaced with nrio's
   */
  public static String ndioToNrioName(String originalString)
  {
    // Each pass finds the first "ndio" regardless of case and adds 14 to its second character: 'd'
    // (100) becomes 'r' (114) and 'D' (68) becomes 'R' (82), so "MyNdio2" becomes "MyNrio2" after
    // one pass.
    String migratedString = originalString;

    int index = -1;
    do // repeat until no "ndio" is left in the string
    {
      // look for the Ndio in the migrated string
      index = migratedString.toLowerCase().indexOf("ndio");

      // Each replacement removes one match, so the loop ends once no "ndio" remains; a string
      // without one is returned unchanged.
      if (index > -1) // if we found it
      {
        int di = index + 1; // to make the following line easier
        migratedString = migratedString.substring(0, di) + // all good up to "Ndio" 'N'
                      (char)(migratedString.charAt(di) + 14) + // shift the 'd' to 'r'
                      migratedString.substring(++di); // append the rest of the string
      }
    }
    while (index > -1);
    return migratedString;
  }
}
