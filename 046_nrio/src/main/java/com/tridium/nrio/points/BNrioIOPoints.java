package com.tridium.nrio.points;

import com.tridium.nrio.BNrioInputOutputModule;
import com.tridium.nrio.messages.IoModuleIOStatus;
import com.tridium.nrio.messages.NrioMessageConst;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Point device extension of an NRIO input/output module.
 */
public class BNrioIOPoints
  extends BNrioPointDeviceExt
  implements NrioMessageConst
{

  public static final Type TYPE = Sys.loadType(BNrioIOPoints.class);

  
  public Type getType() { return TYPE; }

  /**
   * Every proxy point created under this extension gets an NRIO proxy extension.
   */
  public Type getProxyExtType() { return BNrioProxyExt.TYPE; }
  
  public Type getPointFolderType() { return BNrioIOPointFolder.TYPE; } 
  
  /** 
   * Check for legal parent.
   */   
  public boolean isParentLegal(BComponent component) 
  { 
    // Only an NRIO input/output module may hold this extension; any other parent is refused.
    return component instanceof BNrioInputOutputModule; 
  }
  
  /**
   * Looks up the active/inactive texts of the digital inputs and relay outputs.
   */
  public void started()
    throws Exception
  {
    super.started();
    // The returned texts are discarded, so these calls only look the keys up once at start.
    getLexicon().getText("di.text.active");
    getLexicon().getText("di.text.inactive");
    getLexicon().getText("ro.text.active");
    getLexicon().getText("ro.text.inactive");
  }
  
  
  /**
   * Re-establishes the dynamic points when the I/O status changes.
   */
  public void setIoStatus(IoModuleIOStatus status)
  {
    // The status argument is ignored; any status change rebuilds all dynamic points.
    setDynamicPoints();
  }

}
