package demodriver;

import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;

import com.tridium.driver.upgrade.Upgrade;

/** Turns an old network ("host:port" bus address) into a new one (address and port). */
public class DemoUpgrade
  extends Upgrade
{
  /**
   * Only the old network's type spec is upgraded.
   */
  public String[] upgradableClasses() { return new String[] { "demoDriver:OldNetwork" }; }

  public BValue upgrade(BValue value, BValue modifiers)
  {
    String bus = getString((BComplex)value, new String[] { "busAddress" });
    BNewNetwork n = (BNewNetwork)getInstance("demoDriver", "NewNetwork");
    int colon = bus.lastIndexOf(':');
    n.setAddress(colon < 0 ? bus : bus.substring(0, colon));
    // A port part that is not a number makes parseInt throw NumberFormatException.
    n.setPort(colon < 0 ? 0 : Integer.parseInt(bus.substring(colon + 1)));
    return n;
  }
}
