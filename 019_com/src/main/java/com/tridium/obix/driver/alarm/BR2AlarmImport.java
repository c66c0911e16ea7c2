package com.tridium.obix.driver.alarm;

import com.tridium.obix.driver.point.BObixPointDeviceExt;
import com.tridium.obix.driver.point.BObixProxyExt;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import obix.Obj;

/**
 * An AlarmImport maps an BAlarmRecord from a remote
 * obix AlarmService.
 * <p/>
 * If the alarm's href resolves to a local obix point proxy, the
 * record's source and sourceName are set to that point.
 */
public class BR2AlarmImport
  extends BObixAlarmImport
{

////////////////////////////////////////////////////////////////
//  BAlarmImport
////////////////////////////////////////////////////////////////

  /**
   * Return true for all parents that are BR2AlarmDeviceExt.
   */
  public boolean isParentLegal(BComponent c)
  {
    return c instanceof BR2AlarmDeviceExt;
  }

  /**
   * Overridden to perform the source lookup based on a combination
   * of the alarm's Uri and the local obix proxy references in this
   * obix station.
   */
  protected void setSource(BAlarmRecord newAlarm, Obj alarm)
    throws Exception
  {
    // Default source name is client name, a dash and this import's name, used when no local proxy
    // matches the alarm's href.
    BString sourceName = BString.make(getObixClient().getName() + '-' + getName());
    BOrdList sourceOrd = asSource();

    // if we can find the point in the obix point table,
    // reset the source so it maps to a local point
    BControlPoint pt = getSource(getObixClient().getRelativeUri(alarm.getHref()).get());
    if (pt != null)
    {
      // use the local point's name
      sourceName = BString.make(getObixClient().getName() + '-' + pt.getName());

      // use a simple BOrdList to point at the proxy
      sourceOrd = makeSource(pt.getProxyExt());
    }

    // The facet is always written, with the matched point's name or the default.
    newAlarm.addAlarmFacet("sourceName", sourceName);
    newAlarm.setSource(sourceOrd);
  }

  /**
   * Do not route acknowledged alarms whose notify type is an
   * ack notification.
   */
  protected boolean shouldRoute(BAlarmRecord newAlarm, BAlarmRecord pointData)
  {
    BString notifyType = (BString) pointData.getAlarmFacet("notifyType");
    // Both conditions must hold: an unacknowledged alarm, or one without a notifyType facet, is
    // always routed.
    if (newAlarm.isAcknowledged() &&
        notifyType != null && notifyType.getString().equals("ack_notification"))
      return false;

    return true;
  }

  /**
   * Resolve a local point against the href specified by the alarm.
   * This is done through this algorithm:
   * <ul>
   * <li>    Ensure the href of the alarm starts with the subscribed href.</li>
   * <li>    Given this guarantee, take the portion of href after the third
   * following '/' and see if it matches the hrefs of any obix point
   * proxies under the device.</li>
   * </ul>
   */
  private final BControlPoint getSource(String href)
  {
    // Only hrefs that begin with the subscribed href are matched; any other prefix position
    // returns no point.
    if (href.indexOf(subscribedHref) != 0)
      return null;

    // at this point, we know it matches the docroot of the remote host
    // so find the equipment/service root
    String equip = "";
    int s1, d1, d2, d3;

    s1 = subscribedHref.length();
    d1 = href.indexOf("/", s1);     // /obix
    d2 = href.indexOf("/", d1 + 1); // /obix/config
    d3 = href.indexOf("/", d2 + 1); // /obix/config/equip

    // Fewer than three slashes after the subscribed part means there is no equipment path, so no
    // point is searched.
    if (d3 >= 0)
    {
      BObixPointDeviceExt exts = getObixClient().getPoints();
      equip = "/obix/config" + href.substring(d3);

      SlotCursor c = exts.getProperties();
      // Returns the first matching point in slot order, so with several overlapping proxy hrefs
      // the earliest slot wins.
      while (c.next(BControlPoint.class))
      {
        BControlPoint bcp = (BControlPoint) c.get();
        if (bcp.getProxyExt() instanceof BObixProxyExt)
        {
          // match if either href is a prefix of the other
          BObixProxyExt proxy = (BObixProxyExt) bcp.getProxyExt();
          // The trailing slash lets a proxy href ending in '/' match an equip path that lacks one.
          if ((equip + '/').startsWith(proxy.getHref()))
            return bcp;
          if (proxy.getHref().startsWith(equip))
            return bcp;
        }
      }
    }

    return null;
  }

////////////////////////////////////////////////////////////////
// Fox
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BR2AlarmImport.class);

}
