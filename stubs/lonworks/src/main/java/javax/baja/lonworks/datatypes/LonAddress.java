// Stands in for a part this project does not ship (javax.baja.lonworks.datatypes).
package javax.baja.lonworks.datatypes;

/**
 * LonAddress is a destination or source of a LonWorks message. Address types: 1 subnet/node,
 * 2 neuron id, 3 broadcast, 127 the local device.
 */
public interface LonAddress
{
  public int getAddressType();
}
