// Stands in for a part this project does not ship (javax.baja.lonworks).
package javax.baja.lonworks;

import com.tridium.lonworks.loncomm.NAppBuffer;

import javax.baja.lonworks.enums.BLonServiceType;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;
import javax.baja.lonworks.londata.BLonData;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNetworkConfig is a configuration network variable of a device (its parent): the network
 * variable of index nvIndex on the node, holding the LonWorks data of its child (a BLonData).
 * forceWrite updates it on the node (acknowledged network variable update with the selector
 * of an unbound variable, 0x3FFF - index); forceRead fetches it (network variable fetch, 0x73;
 * the answer 0x33 carries the index and the data).
 */
public class BNetworkConfig
  extends BComponent
{
  public static final Property nvIndex = newProperty(0, 0, null);
  public int getNvIndex() { return getInt(nvIndex); }
  public void setNvIndex(int v) { setInt(nvIndex, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkConfig.class);

  /** The data: the first BLonData child. */
  public BLonData getData()
  {
    BLonData[] d = (BLonData[])getChildren(BLonData.class);
    if (d.length == 0) throw new LonException(getName() + " holds no LonWorks data");
    return d[0];
  }

  public void forceWrite()
  {
    LonOutputStream value = new LonOutputStream();
    getData().toOutputStream(value);
    int selector = 0x3FFF - getNvIndex();
    LonOutputStream out = new LonOutputStream();
    out.writeUnsigned8(selector);
    out.writeByteArray(value.toByteArray());
    device().sendRequest(new LonMessage(0x80 | ((selector >> 8) & 0x3F), out.toByteArray()), BLonServiceType.acked);
  }

  public void forceRead()
  {
    NAppBuffer r = device().sendRequest(new LonMessage(0x73, new byte[] { (byte)getNvIndex() }), BLonServiceType.request);
    if (r.getMessageCode() != 0x33)
      throw new LonException("Network variable fetch of " + getNvIndex() + " failed: code 0x" + Integer.toHexString(r.getMessageCode()));
    LonInputStream in = r.getInputStream();
    in.readUnsigned8();
    byte[] value = in.readByteArray(in.available());
    getData().fromInputStream(new LonInputStream(value));
  }

  private BLonDevice device() { return (BLonDevice)getParent(); }
}
