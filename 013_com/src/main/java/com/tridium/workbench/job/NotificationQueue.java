package com.tridium.workbench.job;

import com.tridium.sys.Nre;

import java.awt.EventQueue;

import javax.baja.agent.AgentFilter;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.util.BNotification;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.util.BNotificationHandler;

public class NotificationQueue {

  private NotificationQueue() {
    // make sure nobody creates an instance
  }

  /**
   * Enqueue a notification on the UI event queue so that its default handler gets a chance
   * to handle it. Notifications tagged for another VM are ignored.
   */
  public static void enqueue(BNotification notification, Context cx) {
    BString vmuuid = (BString) notification.get("vmUuid");
    // A notification with no vmUuid is always handled; one tagged with a different VM is dropped.
    if (vmuuid != null && !vmuuid.getString().equals(Nre.vmUuid)) return;
    // The handler runs later on the AWT event thread, not on the thread that delivered the
    // component event.
    EventQueue.invokeLater(new RunHandler(notification, cx));
  }

  static class RunHandler implements Runnable {
    public RunHandler(BNotification notification, Context cx) {
      this.notification = notification;
      this.context = cx;
    }

    public void run() {
      // use the first workbench shell, if any
      BWbShell wb = null;
      BWidgetShell[] shells = BWidget.getApplication().getShells();
      for (int i=0; i<shells.length; ++i)
        if (shells[i] instanceof BWbShell)
          { wb = (BWbShell) shells[i]; break; }

      // The notification's default BNotificationHandler agent is used; there is no check that one
      // exists.
      BNotificationHandler handler = (BNotificationHandler)
        notification.getAgents().filter(AgentFilter.is(BNotificationHandler.TYPE)).getDefault().getInstance();
      handler.handle(wb, notification, context);
    }

    private BNotification notification;
    private Context context;
  }
}
