// Stands in for a part this project does not ship (javax.baja.lonworks).
package javax.baja.lonworks;

import javax.baja.lonworks.datatypes.BDomainId;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLonNetmgmt holds the network management settings of a LonWorks network: its domain.
 */
public class BLonNetmgmt
  extends BComponent
{
  public static final Property domainId = newProperty(0, BDomainId.DEFAULT, null);
  public BDomainId getDomainId() { return (BDomainId)get(domainId); }
  public void setDomainId(BDomainId v) { set(domainId, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonNetmgmt.class);
}
