/*
 * Turns a notification carrying a title, icon and inserted flag into a popup. handle builds a
 * one-column grid of a bold title, an inserted or removed row and, when the active session
 * resolves, a station-and-host row, then opens it in a notify pane.
 */
package com.tridium.platUsbmon.ui;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.ui.theme.Theme;

import javax.baja.agent.BIAgent;
import javax.baja.gx.BImage;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.BNotification;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.util.BNotificationHandler;
import javax.baja.workbench.util.BNotifyPane;

public class BUsbmonNotificationHandler
  extends BNotificationHandler
  implements BIAgent
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUsbmonNotificationHandler.class);

////////////////////////////////////////////////////////////////
// BNotificationHandler
////////////////////////////////////////////////////////////////

  public void handle(BWbShell shell, BNotification notification, Context cx)
  {
    BString title = (BString)notification.get("title");
    BIcon icon = (BIcon)notification.get("icon");
    BBoolean inserted = (BBoolean)notification.get("inserted");
    BLabel hostLabel = null;
    try
    {
      // Any failure here, such as a null active ord or a session that is not a fox session, is
      // caught and leaves hostLabel null.
      BFoxSession session = (BFoxSession)BOrd.toSession(shell.getActiveOrd().get());
      BHost host = session.getHost();
      hostLabel = new BLabel(session.getStationName() + " on " + host.getNavDisplayName(null));
      hostLabel.setForeground(Theme.widget().getControlShadow());
    }
    catch(Exception e)
    {
      // the host label is optional; leave it out if the session can't be resolved
    }
    
    BLabel titleLabel = new BLabel(BImage.make(icon), title.getString());
    titleLabel.setFont(Theme.widget().getBoldText());
    BLabel stateLabel;
    // Only the BBoolean.TRUE instance counts as inserted; a false or missing flag shows the
    // removed row with the failed icon.
    if(inserted == BBoolean.TRUE)
      stateLabel = new BLabel(BImage.make(BIcon.std("job/success.png")), "inserted"); 
    else
      stateLabel = new BLabel(BImage.make(BIcon.std("job/failed.png")), "removed"); 
    
    BGridPane p = new BGridPane(1);
    p.add(null, titleLabel);
    p.add(null, stateLabel);
    // The host row comes last and is skipped when it could not be built.
    if (hostLabel != null) p.add(null, hostLabel);

    // A new pane is made on each call, so each notification opens its own popup.
    BNotifyPane notifyPane = new BNotifyPane();
    notifyPane.setCenter(p);
    notifyPane.open();
  }

}
