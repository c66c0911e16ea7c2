package com.tridium.snmp.export;

import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.mib.table.PointContainer;
import com.tridium.snmp.mib.table.PointEntry;
import com.tridium.snmp.mib.table.PointTable;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.sys.BComplex;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 *  The SnmpExportFolder is the manager class for the objects
 *  being exported by the SnmpNetwork.
 *
 */
public class BSnmpExportFolder
        extends BFolder
        implements BISnmpExportFolder, PointContainer
{
  public BSnmpExportFolder()
  {
    // Settable points go to inputs and the rest to outputs, as registerIoObject shows.
    inputs = new PointTable();
    outputs = new PointTable();
  }


  /**
   * Get the objectIdentifier property.
   *
   * @return the property value
   * @see #setObjectIdentifier
   */
  public String getObjectIdentifier()
  {
    return getString(objectIdentifier);
  }


  /**
   * Set the objectIdentifier property.
   *
   * @param v
   * @see #getObjectIdentifier
   */
  public void setObjectIdentifier(String v)
  {
    setString(objectIdentifier, v, null);
  }

  /**
   * Slot for the objectIdentifier property; assigned from the export
   * table when the folder starts with an empty value.
   *
   * @see #getObjectIdentifier
   * @see #setObjectIdentifier
   */
  public static final Property objectIdentifier = newProperty(65,
          "",
          null);


  /**
   * The order matters: the OID is assigned before the tables start, and the network is told of the
   * MIB change last.
   */
  public void started()
          throws Exception
  {
    super.started();

    // An empty identifier takes the next folder OID from the nearest enclosing
    // BSnmpExportTable, at any depth of nesting.
    if (getObjectIdentifier().length() == 0)
    {
      final BSnmpExportTable parent = getExportTable();
      setObjectIdentifier(parent.getNextFolderOid());
    }

    inputs.start();
    outputs.start();

    // During station startup the MIB change notice is skipped; it is sent only when the folder
    // starts on a station that is already running.
    if (Sys.isStationStarted())
    {
      getSnmpNetwork().mibChanged();
    }
  }

  public void stopped()
          throws Exception
  {
    super.stopped();
    // Unlike started, this notifies on every stop, even during station shutdown.
    getSnmpNetwork().mibChanged();
  }


  ////////////////////////////////////////////////////////////////
  // Utility
  ////////////////////////////////////////////////////////////////

  public BSnmpNetwork getSnmpNetwork()
  {
    return (BSnmpNetwork)SnmpUtil.getParent(this, BSnmpNetwork.TYPE);
  }

  /**
   * Walks up through any depth of ancestors and throws IllegalStateException when no
   * BSnmpExportTable is found.
   */
  public BSnmpExportTable getExportTable()
  {
    BComplex parent = this;
    while (true)
    {
      parent = parent.getParent();
      if (parent == null)
      {
        break;
      }

      if (parent instanceof BSnmpExportTable)
      {
        return (BSnmpExportTable)parent;
      }
    }

    throw new IllegalStateException();
  }

  ////////////////////////////////////////////////////////////////
  // Update IO
  ////////////////////////////////////////////////////////////////

  public void registerIoObject(PointEntry ioIn)
  {
    if (ioIn.isSettablePoint())
    {
      inputs.registerIoObject(ioIn);
    }
    else
    {
      outputs.registerIoObject(ioIn);
    }
  }

  public void unregisterIoObject(PointEntry ioIn)
  {
    // An entry is removed from both tables, because its settable state may have changed since it
    // was registered.
    inputs.unregisterIoObject(ioIn);
    outputs.unregisterIoObject(ioIn);
  }

  public PointTable inputs()
  {
    return inputs;
  }

  public PointTable outputs()
  {
    return outputs;
  }

  /**
   * True selects inputs, the settable points, and false selects outputs.
   */
  public PointTable getTable(boolean value)
  {
    return value ? inputs : outputs;
  }

  private PointTable inputs;
  private PointTable outputs;

  private final static BIcon icon = BIcon.std("pointFolder.png");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpExportFolder.class);

  public BIcon getIcon()
  {
    return icon;
  }
}
