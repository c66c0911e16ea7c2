package com.tridium.provisioning.ui.conversion;

import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioning.BProvisioningService;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.ModuleException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BActionMenuItem;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.nav.menu.BNavMenuAgent;

/**
 * BConversionMenuAgent is an agent on the provisioning
 * service, to add a Start Conversion action to the
 * provisioning services manager view.
 *
 */
public class BConversionMenuAgent
  extends BNavMenuAgent
{
/*-
 class BConversionMenuAgent extends BNavMenuAgent
{
  properties
  {
  }
}
-*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
        
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConversionMenuAgent.conversionMenuAgentClass == null ? (BConversionMenuAgent.conversionMenuAgentClass = loadClass("com.tridium.provisioning.ui.conversion.BConversionMenuAgent")) : BConversionMenuAgent.conversionMenuAgentClass);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final BConversionMenuAgent INSTANCE = new BConversionMenuAgent();
  private static Lexicon lex = Lexicon.make("provisioning");

  ////////////////////////////////////////////////////////////////
  // BNavMenuAgent
  ////////////////////////////////////////////////////////////////

  protected final BMenu doMakeMenu(BWidget owner, BObject obj, Context cx)
  {
    // Assumes this agent is only offered on a BProvisioningService; any other object throws
    // ClassCastException.
    BProvisioningService driverNet = (BProvisioningService)obj;
    
    AgentList agents = driverNet.getAgents().filter(AgentFilter.is(BNavMenuAgent.TYPE));
    // This agent is removed from the candidates. Otherwise the default could be this agent itself,
    // and makeMenu would call back into doMakeMenu without end.
    agents.remove("provisioning:ConversionMenuAgent");
    
    // The base menu comes from the remaining default nav menu agent; this agent only appends to
    // it.
    BNavMenuAgent agent = (BNavMenuAgent)agents.getDefault().getInstance();
    BMenu menu = agent.makeMenu(owner, obj, true, cx);

    // the convert command is only offered when the conversion module is installed
    try
    {
      // Loading the module serves only as a presence check. If either module exception is thrown,
      // the menu is returned without the separator and the convert item.
      Sys.loadModule("provisioningNiagara");
      menu.add(null, new BSeparator());
      menu.add(null, new BActionMenuItem(new ConvertCommand(owner, driverNet)), null);
    }
    catch (ModuleNotFoundException e)
    {
      // do nothing
    }
    catch (ModuleException e)
    {
      // do nothing
    }
    
    return menu;
  }
  
  /**
   * ConvertCommand is the command invoked when a user
   * selects Start Conversion from the provisioning
   * services manager view's triangle menu.
   */
  private static class ConvertCommand
    extends Command
  {
    private BProvisioningService service;

    public ConvertCommand(BWidget widget, BProvisioningService service)
    {
      super(widget, lex, "ConversionMenuAgent.convert");
      this.service = service;
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        int choice = BDialog.confirm(getOwner(), lex.getText("ConversionMenuAgent.convert.confirm"));
        // 4 is the "yes" answer of the confirm dialog
        if(4 != choice)
          return null;

        service.lease(1);
        service.startConversion();

        // The ord is built from the service's own component space, so it points at the job service
        // of the same station where the conversion was started.
        BOrd jobServiceOrd = BOrd.make(service.getComponentSpace().getAbsoluteOrd(), "service:baja:JobService");
        BWbShell shell = BWbShell.getWbShell(getOwner());
        // If no shell is found, the conversion still runs but the view does not move.
        if(shell != null)
          shell.hyperlink(jobServiceOrd);
      }
      catch (Exception ex)
      {
        // Any failure, including from startConversion, is shown to the user and the command
        // returns normally.
        CommandUtil.error(this, ex);
      }

      return null;
    }
  }
  
  static Class conversionMenuAgentClass;

  static Class loadClass(String s)
  {
    try
    {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
