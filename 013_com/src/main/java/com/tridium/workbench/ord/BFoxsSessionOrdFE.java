package com.tridium.workbench.ord;

import com.tridium.fox.sys.BFoxsScheme;
import com.tridium.nre.util.IPAddressUtil;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * FoxsSessionOrdFE
 *
 */
public class BFoxsSessionOrdFE
  extends BFoxSessionOrdFE
{
  public Type getType() { return TYPE; }
  /**
   * This shadows the parent's TYPE so that this subclass reports its own type.
   */
  public static final Type TYPE = Sys.loadType(BFoxsSessionOrdFE.class);

  /**
   * Initialize the controls in our pane.
   */
  protected BWidget buildContent()
  {
    // add the host control
    BWidget temp = super.buildContent();

    // The parent builds the field with 1911, which is replaced here with 4911, the foxs default.
    port.setText(Integer.toString(4911));

    return temp;
  }

  /**
   * Iterate all of the queries and check if it's on the foxs session query
   */
  protected void doLoadValue(BObject obj, Context cx)
  {
    // The parent load scans only for fox queries, so a foxs ord leaves its fields at the fox
    // defaults; this method then rescans and overwrites them with foxs values.
    super.doLoadValue(obj, cx);
    BOrd ord = (BOrd)obj;

    String port = Integer.toString(4911);
    String cnxTunnel = "";
    if (null != ord && !ord.isNull())
    {
      OrdQuery[] queries = ord.parse();
      for (int i=1; i<queries.length; ++i)
      {
        // BFoxsScheme.FoxQuery is the foxs query class, distinct from the fox one the parent
        // matches.
        if (queries[i] instanceof BFoxsScheme.FoxQuery)
        {
          BFoxsScheme.FoxQuery foxs = (BFoxsScheme.FoxQuery)queries[i];
          port = Integer.toString(foxs.getPort());
          String[] tunnelAuthorities = foxs.getTunnelAuthorities();
          if(tunnelAuthorities != null)
          {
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
    // Unlike the parent, nothing here switches to read-only, but the parent call has already
    // applied that rule.
    this.cnxTunnelPath.relayout();
    
  }

  /**
   * Create a new BFoxs address.
   */
  protected BObject doSaveValue(BObject oldObj, Context cx)
  {
    StringBuffer b = new StringBuffer();

    if (!local) b.append(bodyField.getText());
    boolean portAppended = false;
    String str = port.getText();      // append the port unless it is the default
    // The port is compared with 4911, so a foxs ord on port 1911 still writes an explicit
    // "|foxs:1911".
    if (Integer.parseInt(str) != 4911) {
      b.append("|foxs:");
      portAppended = true;
      b.append(str);
    }
    // If this is the tunnel scheme, append any available tunnel path, as well.
    if(dropDown.getSelectedItem() instanceof BFoxSessionOrdFE.TunnelScheme)
    {
      String tunnelPath = cnxTunnelPath.getText();
      if(tunnelPath != null && tunnelPath.length() > 0)
      {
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
          b.append("|foxs:");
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
    // The parent resets the port to 1911 first, so this reset to 4911 has to run after it.
    port.setText(Integer.toString(4911));
  }
  
}
