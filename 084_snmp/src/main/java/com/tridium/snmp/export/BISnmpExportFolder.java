package com.tridium.snmp.export;

import javax.baja.sys.BComponent;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BISnmpExportFolder is a container of exports (the agent's export table or a folder below it)
 * with the object identifier its input and output tables are served under.
 */
public interface BISnmpExportFolder
  extends BInterface
{
  public String getObjectIdentifier();
  public void setObjectIdentifier(String v);

  public BSnmpExportTable getExportTable();

  public BComponent asComponent();

  public static final Type TYPE = Sys.loadType(BISnmpExportFolder.class);
}
