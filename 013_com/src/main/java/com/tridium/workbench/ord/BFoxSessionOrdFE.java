package com.tridium.workbench.ord;

import com.tridium.fox.sys.BFoxScheme;
import com.tridium.nre.util.IPAddressUtil;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/*
 * FoxSessionOrdFE
 *
 */

public class BFoxSessionOrdFE
  extends BHostOrdFE
{
  /**
   * Each subclass declares its own TYPE, so getType must be overridden wherever a new TYPE is
   * declared.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxSessionOrdFE.class);
  static Class classCache;

  /**
   * Default constructor.
   */
  public BFoxSessionOrdFE()
  {
    this(false);
  }

  /**
   * Constructor.
   * @param portEditableOnReadonly true if the port field
   * should be editable regardless of what readonly is.
   */
  public BFoxSessionOrdFE(boolean portEditableOnReadonly)
  {
    this.portEditableOnReadonly = portEditableOnReadonly;
  }

  /**
   * Initialize the controls in our pane.
   */
  protected BWidget buildContent()
  {
    // add the host control
    BWidget temp = super.buildContent();

    // 1911 is the default fox port, and doSaveValue leaves the port out of the ord when the field
    // still holds it.
    port = new BTextField(Integer.toString(1911), 6);

    // setup default body
    linkTo(port, BTextField.textModified, setModified);
    linkTo(port, BTextField.actionPerformed, actionPerformed);

    BGridPane bodyPane = new BGridPane(2);
    bodyPane.setHalign(BHalign.fill);
    bodyPane.add(null, new BLabel("   " + bajaUiLex.getText("auth.host")));
    bodyPane.add(null, temp);
    bodyPane.add(null, new BLabel("   " + bajaUiLex.getText("auth.port")));
    final BGridPane portPane = new BGridPane(3);
    bodyPane.add(null, portPane);
    portPane.add(null, port);
    // The tunnel label and path share the port row, so switching schemes shows or hides them
    // without rebuilding the grid.
    tunnelLabel = new BLabel("   " + bajaUiLex.getText("auth.tunnel"));
    portPane.add(null, tunnelLabel);
    cnxTunnelPath = new BTextField("");
    linkTo(cnxTunnelPath, BTextField.textModified, setModified);
    linkTo(cnxTunnelPath, BTextField.actionPerformed, actionPerformed);
    portPane.add(null, cnxTunnelPath);
    // The preferred width is measured while the tunnel controls are still visible, so the minimum
    // width has room for them even if they are hidden below.
    bodyPane.relayout();
    bodyPane.computePreferredSize();
    double w = bodyPane.getPreferredWidth();

    // If the ord field is not currently visible, then the
    // tunnel ord needs to be hidden as well.
    cnxTunnelPath.setVisible(isTunnelScheme());
    tunnelLabel.setVisible(isTunnelScheme());

    BConstrainedPane constrainedPane = new BConstrainedPane(bodyPane);
    constrainedPane.setMinWidth(w);
    
    return constrainedPane;
  }

  /**
   * Overridden to replace the platform tunnel scheme in the drop-down
   * list with the fox tunnel scheme, or append it if there is none.
   */
  protected BHostOrdFE.HostScheme[] buildHostSchemes()
  {
    // The tunnel scheme's position is recorded only when it is appended; when it replaces an
    // existing entry, tunnelSchemeIndex keeps its prior value, so loading a tunnel ord selects
    // that index.
    BHostOrdFE.HostScheme[] baseSchemes = super.buildHostSchemes();
    int tunnelIndex = -1;
    for(int i = 0; i < baseSchemes.length; i++)
    {
      if(baseSchemes[i] instanceof BHostOrdFE.PlatformTunnelScheme)
      {
        tunnelIndex = i;
        break;
      }
    }
    
    if(tunnelIndex == -1)
    {
      // If the base list has three schemes, the tunnel scheme goes at index 3 and the array grows
      // to four.
      tunnelSchemeIndex = baseSchemes.length;
      BHostOrdFE.HostScheme[] newSchemes = new BHostOrdFE.HostScheme[tunnelSchemeIndex + 1];
      System.arraycopy(baseSchemes, 0, newSchemes, 0, tunnelSchemeIndex);
      newSchemes[tunnelSchemeIndex] = new TunnelScheme();
      return newSchemes;
    }
    
    baseSchemes[tunnelIndex] = new TunnelScheme();
    return baseSchemes;
  }
  
  /**
   * Disable the history menu controller.
   */
  protected BAbstractButton.MenuController getHistoryMenuController() { return null; }

  ///////////////////////////////////////////////////////////////
  // Commands
  ///////////////////////////////////////////////////////////////

  /**
   * Iterate all of the queries and check if it's on the session query
   */
  protected void doLoadValue(BObject obj, Context cx)
  {
    // The base class loads the host first; the port and tunnel fields are then overwritten from
    // the fox query, if any.
    super.doLoadValue(obj, cx);
    BOrd ord = (BOrd)obj;

    String port = Integer.toString(1911);
    String cnxTunnel = "";
    if (null != ord && !ord.isNull())
    {
      OrdQuery[] queries = ord.parse();
      // The loop starts at 1 because query 0 is the host, and only the first fox query is read.
      for (int i=1; i<queries.length; ++i)
      {
        if (queries[i] instanceof BFoxScheme.FoxQuery)
        {
          BFoxScheme.FoxQuery fox = (BFoxScheme.FoxQuery)queries[i];
          port = Integer.toString(fox.getPort());
          String[] tunnelAuthorities = fox.getTunnelAuthorities();
          if(tunnelAuthorities != null)
          {
            // Tunnel authorities are joined with '/', so the hops a and b load as "a/b".
            cnxTunnel = TextUtil.join(tunnelAuthorities, '/');  
          }
          break;
        }
      }
    }
    this.port.setText(port);
    this.cnxTunnelPath.setText(cnxTunnel);
    // If the connection was made using the tunnel, set the host type appropriately.
    final boolean hasTunnel = cnxTunnel.length() > 0;
    if(hasTunnel)
    {
      this.dropDown.setSelectedIndex(tunnelSchemeIndex);
    }
    this.tunnelLabel.setVisible(hasTunnel);
    this.cnxTunnelPath.setVisible(hasTunnel);
    this.tunnelLabel.relayout();
    this.cnxTunnelPath.relayout();
    // Without the MruControllerSelect facet, a load with a non-empty host locks the editor to
    // read-only while still allowing the port to be edited.
    if(cx.getFacet("MruControllerSelect") == null && this.bodyField != null)
    {
      if(this.bodyField.getText() != null && this.bodyField.getText().length() != 0)
      {
        this.portEditableOnReadonly = true;
        this.setReadonly(true);
      }
    }    
  }

  /**
   * Create a new BFox address.
   */
  protected BObject doSaveValue(BObject oldObj, Context cx)
  {
    StringBuffer b = new StringBuffer();

    if (!local) b.append(bodyField.getText());
    boolean portAppended = false;
    String str = port.getText();      // append the port unless it is the default
    // A non-numeric or empty port throws NumberFormatException here, before any ord is built.
    if (Integer.parseInt(str) != 1911) {
      b.append("|fox:");
      portAppended = true;
      b.append(str);
    }
    // If this is the tunnel scheme, append any available tunnel path, as well.
    if(dropDown.getSelectedItem() instanceof TunnelScheme)
    {
      String tunnelPath = cnxTunnelPath.getText();
      if(tunnelPath != null && tunnelPath.length() > 0)
      {
        // An IPv6 tunnel host is bracketed, because its colons would otherwise clash with the
        // scheme syntax.
        if(IPAddressUtil.isIpv6Address(tunnelPath))
        {
          tunnelPath = '[' + tunnelPath + ']';
        }
        if(!tunnelPath.startsWith("/"))
        {
          tunnelPath = '/' + tunnelPath;
        }
        // Port may or may not have been appended above.
        if(!portAppended)
        {
          // The fox query is opened only once, so a custom port and a tunnel give
          // "|fox:2000/path".
          b.append("|fox:");
        }
        b.append(tunnelPath);
      }
    }

    BOrd ord = BOrd.make(hostScheme+":" + b.toString());

    // save to mru history (if allowed)
    if (autoSaveHistory) saveHistory(ord);
    return ord;
  }

  public void doDropDownModified()
  {
    super.doDropDownModified();
    // Changing the host scheme resets the port to the default and clears the tunnel path.
    port.setText(Integer.toString(1911));
    cnxTunnelPath.setText("");
    final boolean isTunnel = dropDown.getSelectedItem() instanceof TunnelScheme; 
    tunnelLabel.setVisible(isTunnel);
    cnxTunnelPath.setVisible(isTunnel);
    tunnelLabel.relayout();
    cnxTunnelPath.relayout();
  }
  
  ///////////////////////////////////////////////////////////////
  // Adds a tunnel scheme to the current list
  ///////////////////////////////////////////////////////////////
  
  static class TunnelScheme
    extends BHostOrdFE.IpScheme
  {
    TunnelScheme()
    {
      super();
      // Tunnel connections still use the "ip" ord scheme; only the display name differs from the
      // plain IP scheme.
      this.scheme = "ip";
      this.displayName = lex.getText("hostScheme.tunnel");
    }
    /**
     * The lexicon is keyed to BFoxSessionOrdFE's class, so its module supplies hostScheme.tunnel.
     */
    static final Lexicon lex = Lexicon.make(classCache == null ? (classCache = loadClass("com.tridium.workbench.ord.BFoxSessionOrdFE")) : classCache);
  }
  
static Class loadClass(String name)
{
  try { return Class.forName(name); } 
  catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
}

}
