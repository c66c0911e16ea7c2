/*
 * When invoked on a BNiagaraStation, copies that station's name, address, Fox port and client
 * login settings into a BConnectInfo. It then submits a BSupervisorJoinJob against the registered
 * BSupervisorExportTagNetworkExt service and returns the ORD that submit gives back.
 */
package com.tridium.exporttags;

import com.tridium.exporttags.util.BConnectInfo;
import com.tridium.nd.BNiagaraStation;
import com.tridium.util.ContextThread;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Action to help join remote Station Export Tags to Supervisor's database
 */
public final class BJoinAction
  extends BAction
    implements BIMixIn
{
  ///////////////////////////////////////////////////////////////
  // Action
  ///////////////////////////////////////////////////////////////     

  public final BValue getParameterDefault()
  { 
    // The null default and null parameter type make this an action that takes no argument.
    return null;
  }

  public final Type getParameterType()
  { 
    return null;
  }

  public final Type getReturnType()
  { 
    return BOrd.TYPE;
  }

  public final BValue invoke(BComponent component, BValue value)
    throws Exception
  { 
    // The action only works on BNiagaraStation parents; invoking it on any other component throws
    // ClassCastException here.
    BNiagaraStation station = (BNiagaraStation)component;   
    BConnectInfo connectInfo = new BConnectInfo();
    connectInfo.setStationName(station.getName());
    connectInfo.setUsername(station.getClientConnection().getUsername());
    connectInfo.setPassword(station.getClientConnection().getPassword());
    connectInfo.setHostOrd(station.getAddress());
    connectInfo.setPort(station.getFoxPort());
    connectInfo.setUseFoxs(station.getClientConnection().getUseFoxs());

    BSupervisorExportTagNetworkExt supervisorExportTagNetworkExt = (BSupervisorExportTagNetworkExt) Sys.getService(BSupervisorExportTagNetworkExt.TYPE);

    // cx stays null unless the calling thread is a ContextThread, so the job is then submitted
    // with a null context.
    Context cx = null;

    // Get Context from ContextThread
    Thread thread = Thread.currentThread();
    if (thread instanceof ContextThread)
    {
      cx = ((ContextThread) thread).getContext();
    }

    return new BSupervisorJoinJob(supervisorExportTagNetworkExt, connectInfo, true).submit(cx);

  }

  public final String getDisplayNameInParent( Context cx )
  {
    // The label comes from the module lexicon key "exportTagJoin", localized for cx.
    return Lexicon.make(getType().getModule(), cx).get("exportTagJoin");
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJoinAction.class);

}
