package javax.baja.email;

import javax.baja.log.Log;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEmailService holds the email accounts of a station as its children.
 */
public class BEmailService
  extends BAbstractService
{
  /**
   * The accounts log here too: BOutgoingAccount writes its sent and discarded messages to this
   * log.
   */
  public static final Log log = Log.getLog("email");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailService.class);

  /**
   * The service registers under its own type only.
   */
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /**
   * Sending mail on a schedule needs the "email" licence feature; throws
   * FeatureNotLicensedException if no licence holds it.
   */
  public javax.baja.license.Feature getLicenseFeature()
  {
    // The feature is looked up by vendor "tridium" and name "email".
    return Sys.getLicenseManager().getFeature("tridium", "email");
  }

  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("email.png");

  /**
   * The accounts of the service.
   */
  public BEmailAccount[] getAccounts()
  {
    // Only BEmailAccount children count as accounts; any other child is skipped.
    return (BEmailAccount[])getChildren(BEmailAccount.class);
  }
}
