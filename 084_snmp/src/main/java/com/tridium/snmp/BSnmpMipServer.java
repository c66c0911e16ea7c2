package com.tridium.snmp;

import com.tridium.snmp.datatypes.BCreateMibParameters;
import com.tridium.snmp.util.LocalToMib;

import java.io.OutputStreamWriter;

import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebServlet;
import javax.baja.web.WebOp;

/**
 * BSnmpMipServer is a BWebServlet that will serve to an http request
 * a MIB definition that matches the points loaded under its
 * parent SnmpAgent.
 */
public class BSnmpMipServer extends BWebServlet
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.snmp.BSnmpMipServer(3646822553)1.0$ @*/

  ////////////////////////////////////////////////////////////////
  // Property "servletName"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>servletName</code> property.
   */
  public static final Property servletName = newProperty(Flags.READONLY, "snmp", null);

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSnmpMipServer.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  /** @return type of this object. */
  public Type getType() { return TYPE; }
  
  /**
   * Serves the agent's current mib as plain text; each request builds it again.
   */
  public void doGet(WebOp op) throws Exception
  {
    op.setContentType("text/plain");
    
    OutputStreamWriter ows = new OutputStreamWriter(op.getOutputStream());
    ows.write(getMip());
    // The writer is flushed but not closed, and it uses the platform default charset.
    ows.flush(); 
  }
  
  String getMip()
  {
    // The cast assumes the servlet is a child of a BSnmpAgent, as its hidden mipServer slot
    // provides. Under any other parent this throws ClassCastException.
    BSnmpAgent agent = (BSnmpAgent)getParent();
    BCreateMibParameters params = new BCreateMibParameters();
    // Every request uses the same fixed file name, so each served mib names the same file.
    params.setFileName("TRIDIUMR3-MIB.my");
    return LocalToMib.createMib(agent, params);
  }
  
  
}
