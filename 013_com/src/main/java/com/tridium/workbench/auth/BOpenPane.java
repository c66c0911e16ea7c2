/*
 * Lets the user choose a host address and credentials for an AuthUtil.OpenHandler, and writes the
 * address back into that handler. buildContent creates a host ord editor, a credentials field
 * editor and a remember-credentials checkbox. The host editor is a fox session editor for the fox
 * scheme; otherwise it is a host editor with separate port and tunnel-path fields. Editor events
 * are linked to the addressModified and hostSchemeModified actions. On each address change,
 * saveAddress parses the fields into the handler's hostOrd, port and tunnelAuthorities, and stored
 * credentials for the resulting realm are offered. doHostSchemeModified shows or hides the tunnel
 * fields and resets the port.
 */
package com.tridium.workbench.auth;

import com.tridium.fox.sys.BFoxScheme;
import com.tridium.nre.util.IPAddressUtil;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.ord.BFoxSessionOrdFE;
import com.tridium.workbench.ord.BHostOrdFE;
import com.tridium.workbench.shell.BGeneralOptions;

import java.lang.reflect.Method;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.security.BICredentials;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BOpenPane is a pane that prompts for an address and credentials.
 *
 */
public class BOpenPane
  extends BEdgePane
{
  /**
   * These actions are fired through links from the host editor and text fields. Invoking them runs
   * doAddressModified and doHostSchemeModified.
   */
  public static final Action addressModified = newAction(0, null);
  public void addressModified() { invoke(addressModified, null, null); }
  public static final Action hostSchemeModified = newAction(0, null);
  public void hostSchemeModified() { invoke(hostSchemeModified, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOpenPane.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BOpenPane() {}

  /**
   * buildContent reads the handler, so the handler must be set first; the no-argument constructor
   * builds no content.
   */
  public BOpenPane(AuthUtil.OpenHandler handler)
  {
    this.handler = handler;
    buildContent();
  }

  protected void buildContent()
  {
    final UiLexicon lex = UiLexicon.bajaui();

    BFont bold = Theme.widget().getBoldText();

    // header
    new BLabel(logo).setValign(BValign.top);
    // isFox picks the layout. The fox editor holds the whole address, while other schemes get
    // separate port and tunnel fields, which are only created when isFox is false.
    isFox = "fox".equals(handler.sessionScheme);
    host = ((isFox) ? new BFoxSessionOrdFE(true) : new BHostOrdFE());

    host.setAutoSaveHistory(false);
    BFacets f = BFacets.make("wbMenu", BString.make("true"));
    BasicContext cx = new BasicContext(f);
    BOrd loadOrd = null;
    // With a known host, the editor shows it read-only. For fox, the full address from
    // addressToOrd is loaded so that the port and tunnel path appear in the one field. Without a
    // host, an empty ord is loaded and the editor is marked modified.
    if (handler.hostOrd != null)
    {
      // construct the ord to load into the field editor
      loadOrd = (isFox ? BOrd.make(handler.addressToOrd()) : handler.hostOrd);
      host.loadValue(loadOrd,cx);
      host.setReadonly(true);
    }
    else
    {
      host.loadValue(BOrd.NULL, cx);
      host.doSetModified();
    }

    linkTo(host, BHostOrdFE.setModified, BOpenPane.addressModified);
    linkTo(host, BHostOrdFE.mruModified, BOpenPane.hostSchemeModified);
    linkTo(host, BHostOrdFE.dropDownModified, BOpenPane.hostSchemeModified);

    // address info
    BWidget address = null;

    if (isFox)
    {
      address = host;
    }
    else
    {
      // The initial text comes from the handler, but doHostSchemeModified, called at the end of
      // buildContent, overwrites it with the default for the current scheme.
      port = new BTextField("" + handler.port, 6);
      linkTo(port, BTextField.textModified, BOpenPane.addressModified);
      BGridPane ap = new BGridPane(2);
      ap.add(null, new BLabel(lex.getText("auth.host"), bold));
      ap.add(null, host);
      ap.add(null, new BLabel(lex.getText("auth.port"), bold));

      BGridPane p = new BGridPane(3);
      ap.add(null, p);
      p.add(null, port);

      String platformTunnelPathStr = "";

      // Only the first tunnel authority is shown. A non-empty value also switches the host editor
      // to its tunnel scheme.
      if (handler.tunnelAuthorities != null)
      {
        platformTunnelPathStr = handler.tunnelAuthorities[0];
      }
      tunnelLabel = new BLabel("   " + lex.getText("auth.tunnel"), bold);
      p.add(null, tunnelLabel);
      platformTunnelPath = new BTextField(platformTunnelPathStr);
      linkTo(platformTunnelPath, BTextField.textModified, BOpenPane.addressModified);
      p.add(null, platformTunnelPath);

      if (platformTunnelPathStr.length() > 0)
      {
        host.setTunnelSelected();
      }
      address = ap;
    }


    // credentials
    BObject orig = handler.credentials.asObject();
    credentialsEditor = BWbFieldEditor.makeFor(orig);
    credentialsEditor.loadValue(orig);
    BGridPane cp = new BGridPane(1);
    cp.setHalign(BHalign.left);
    cp.add(null, new BLabel(lex.getText("auth.credentials"), bold));
    cp.add(null, new BBorderPane(credentialsEditor, 0, 0, 0, 20));

    // When the general options disallow caching, the shared AuthUtil.saveCredentials flag is
    // forced to false and the checkbox is disabled, so it starts unchecked and cannot be changed.
    boolean allowCaching = BGeneralOptions.make().getAllowUserCredentialCaching();
    if (!allowCaching)
    {
      AuthUtil.saveCredentials = false;
    }
    saveCredentials = new BCheckBox(lex.get("auth.saveCredentials", "Remember these credentials"), AuthUtil.saveCredentials);
    saveCredentials.setEnabled(allowCaching);

    // center pane
    BGridPane c = new BGridPane(1);
    c.setRowGap(10);
    c.add(null, address);
    c.add(null, cp);
    c.add(null, saveCredentials);

    // update
    setTop(new BWizardHeader(logo, handler.title, handler.description));
    setCenter(new BBorderPane(c, 6, 2, 2, 2));

    // Runs only for the non-fox layout because it touches the port and tunnel fields; it matches
    // their visibility and the port to the editor's initial scheme.
    if (!isFox)
    {
      doHostSchemeModified();
    }
  }

  /**
   * Prior credentials are used only when the realm has stored credentials of exactly the handler's
   * credentials class. Any exception from saving or looking up, a missing entry, or a different
   * class falls through and reloads the handler's own credentials.
   */
  public void doAddressModified()
  {
    try
    {
      saveAddress();

      String realm = handler.toAuthenticationRealm();

      // attempt to reuse prior credentials for this realm
      if (realm != null)
      {
        BICredentials prior = CredentialsList.INSTANCE.lookup(realm);
        if (prior != null && prior.getClass() == handler.credentials.getClass())
        {
          credentialsEditor.loadValue((BObject)prior);
          return;
        }
      }
    }
    catch (Exception e) {}

    // failed, revert back to handler credentials
    credentialsEditor.loadValue((BObject)handler.credentials);
  }

  /**
   * The tunnel scheme shows the tunnel label and path and sets the port text to 80. Any other
   * scheme hides them and sets it to 3011.
   */
  public void doHostSchemeModified()
  {
    if (!isFox)
    {
      tunnelLabel.setVisible(host.isTunnelScheme());
      platformTunnelPath.setVisible(host.isTunnelScheme());
      tunnelLabel.relayout();
      platformTunnelPath.relayout();
      if(host.isTunnelScheme())
      {
        port.setText("80");
      }
      else
      {
        port.setText("3011");
      }
    }
  }

  /**
   * If the port text fails to parse, handler.port is left unchanged. A null ord or a plain
   * non-tunnel, non-fox address is stored whole as hostOrd. Tunnel and fox addresses are parsed so
   * that hostOrd keeps only the first query, and the port and tunnel authorities come from the
   * later queries. CannotSaveException is rethrown; other exceptions are printed and can leave the
   * handler partly updated.
   */
  public void saveAddress() throws CannotSaveException
  {
    if(!isFox)
    {
      try
      {
        int p = Integer.parseInt(port.getText());
        handler.port = p;
      }
      catch (Exception e) { }
    }

    try
    {
      BOrd ordInField = (BOrd)host.saveValue();
      BOrd fullOrd = ordInField;

      StringBuffer buf = new StringBuffer();
      // For the tunnel scheme, a platform query is appended to the field's ord. For example, field
      // H, port text 80 and path p give H|platform:80/p. An IPv6 literal path is wrapped in
      // brackets before the leading slash is added.
      if(host.isTunnelScheme())
      {
        buf.append(ordInField.toString());
        fullOrd = ordInField;

        String platformPort = port.getText();

        buf.append("|platform:");

        buf.append(platformPort);
        String platformTunnelPathStr = platformTunnelPath.getText();
        if(platformTunnelPathStr != null && platformTunnelPathStr.length() > 0)
        {
          if(IPAddressUtil.isIpv6Address(platformTunnelPathStr))
          {
            platformTunnelPathStr = "[" + platformTunnelPathStr + "]";
          }
          if(!platformTunnelPathStr.startsWith("/"))
          {
            platformTunnelPathStr = "/" + platformTunnelPathStr;
          }

          buf.append(platformTunnelPathStr);
        }


        fullOrd = BOrd.make(buf.toString());
      }
      if(fullOrd.isNull() || (!isFox && !host.isTunnelScheme()))
      {
        handler.hostOrd = fullOrd;
      }
      else
      {
        if(host.isTunnelScheme())
        {
          OrdQuery[] qs = null;
          qs = fullOrd.parse();
          if(qs != null)
          {
            handler.hostOrd = BOrd.make(qs[0]);
            // These defaults are stored when no daemon query is found: port 80 and no tunnel
            // authorities.
            int newPort = 80;
            String[] tunnelAuth = null;
            for(int i = 1; i < qs.length; i++)
            {
              //Look for tunnelAuthorities and schemePort from DaemonQuery in
              // 'platform' space
              Class daemonQueryClass = null;
              try
              {
                // The daemon query class is loaded by name from the platform module, and its
                // accessors are called by reflection. A failed lookup or invoke is printed and
                // keeps the default for that value. The loop does not stop at a match, so the last
                // matching query wins.
                daemonQueryClass = Sys.loadModule("platform").loadClass("com.tridium.platform.daemon.BDaemonScheme$DaemonQuery");
              }
              catch (ClassNotFoundException e)
              {
                e.printStackTrace();
              }
              if(daemonQueryClass !=null && daemonQueryClass.isInstance(qs[i]))
              {
                Method getTAMethod = null;
                Method getSPMethod = null;
                try
                {
                  getTAMethod = daemonQueryClass.getMethod("getTunnelAuthorities", null);
                }
                catch (Exception e)
                {
                  e.printStackTrace();
                }

                try
                {
                  getSPMethod = daemonQueryClass.getMethod("getPort", null);
                }
                catch (Exception e)
                {
                  e.printStackTrace();
                }

                if(getSPMethod != null)
                {
                  try
                  {
                    newPort = ((Integer)getSPMethod.invoke(qs[i], null)).intValue();
                  }
                  catch (Exception e)
                  {
                    e.printStackTrace();
                  }
                }

                if(getTAMethod != null)
                {
                  try
                  {
                    tunnelAuth = (String[])getTAMethod.invoke(qs[i], null);
                  }
                  catch (Exception e)
                  {
                    e.printStackTrace();
                  }
                }
              }

            }
            handler.port = newPort;
            handler.tunnelAuthorities = tunnelAuth;
          }

        }
        else if (isFox)
        {
          OrdQuery[] qs = null;
          qs = fullOrd.parse();
          handler.hostOrd = BOrd.make(qs[0]);
          // Here the first FoxQuery found supplies the port and tunnel authorities and ends the
          // loop. With no FoxQuery, port 1911 and no authorities are stored.
          int newPort = 1911;
          String[] tunnelAuth = null;
          for(int i = 1; i < qs.length; i++)
          {
            if (qs[i] instanceof BFoxScheme.FoxQuery)
            {
              BFoxScheme.FoxQuery fq = (BFoxScheme.FoxQuery)qs[i];
              newPort = fq.getPort();
              tunnelAuth = fq.getTunnelAuthorities();
              break;
            }
          }
          handler.port = newPort;
          handler.tunnelAuthorities = tunnelAuth;
        }
      }
    }

    catch (CannotSaveException ex) { throw ex; }
    catch (Exception e) { e.printStackTrace(); }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final BImage logo = BImage.make("module://icons/x32/connect.png");
  public static final BImage keys = BImage.make("module://icons/x16/keys.png");

  protected AuthUtil.OpenHandler handler;
  protected BHostOrdFE host;
  protected BWbFieldEditor credentialsEditor;
  protected BCheckBox saveCredentials;

  /**
   * These are used only by the non-fox layout and stay null when the fox editor is used.
   */
  BTextField port;
  BLabel tunnelLabel;
  BTextField platformTunnelPath;
  int tunnelSchemeIndex = 2;
  boolean portEditableOnReadonly = false;
  boolean isFox;

}
