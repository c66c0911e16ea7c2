package com.tridium.provisioning.ui.software;

import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.InstallableRegistry;
import com.tridium.provisioning.BProvisioningService;

import javax.baja.agent.AgentFilter;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.space.BISpaceNode;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.view.BWbView;

/** 
 * BInstallableSpecView shows the default editor for a BInstallableSpec or BInstallable.
 */
public class BInstallableSpecView
  extends BWbView
{
////////////////////////////////////////////////////////////////
// Constructor/Fields
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallableSpecView.class);

  public BInstallableSpecView()
  {
  }
  
////////////////////////////////////////////////////////////////
// BWbView
////////////////////////////////////////////////////////////////
 
  /**
   * Load the installable (looked up from the registry for a spec)
   * into its default editor and use that as the view's content.
   */
  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    BInstallable installable = null;
    if (value instanceof BInstallableSpec)
    {
      BInstallableSpec spec = (BInstallableSpec)value;
      // The service is resolved from the spec's session base; a spec with no session ancestor
      // resolves against a null base.
      BProvisioningService service = (BProvisioningService)BOrd.make("service:provisioning:ProvisioningService").get(sessionBase(spec));
      InstallableRegistry registry = (InstallableRegistry)service.getInstallableRegistry();
      // A spec that is not in the registry leaves installable null and shows an empty widget.
      installable = registry.findInstallable(spec.asDependency(), null);
    }
    else installable = (BInstallable)value;

    if (installable == null)
    {
      setContent(new BNullWidget());
    }
    else
    {
      // Uses the installable's default BWbEditor agent and assumes one exists.
      BWbEditor editor = (BWbEditor)installable.getAgents().filter(AgentFilter.is(BWbEditor.TYPE)).getDefault().getInstance();
      editor.loadValue(installable, cx);
      setContent(editor);
    }
  }
  
  /**
   * Find the component's ancestor which homes the component's data.
   * This will either be null (static data), a BISession (for remote
   * data) or a BISpaceNode (for local data).
   */
  protected BObject sessionBase(BComplex container)
  {
    BComplex p = container;
    while (p != null)
    {
      // The nearest session or space node wins; walking stops at the first match.
      if (p instanceof BISession || p instanceof BISpaceNode)
        return p;
      p = p.getParent();
    }
    // Reached when no ancestor is a session or space node, meaning static data.
    return null;
  }
}
