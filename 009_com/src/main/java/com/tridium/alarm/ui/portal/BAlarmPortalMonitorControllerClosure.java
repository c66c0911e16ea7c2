/*
 * Command that reconnects the portal to the console in the selected monitor row and replays the
 * alarms raised since that row's stored time. It connects through the portal tool and builds the
 * recipient ord from the row. It narrows the console channel's initial alarm query by timestamp
 * and resets the row's time to now. It then passes each matching record to the portal console. Any
 * failure opens an error dialog naming the host.
 */
package com.tridium.alarm.ui.portal;

import com.tridium.alarm.BConsoleRecipient;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.collection.BICollection;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BModule;
import javax.baja.sys.Cursor;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;

/**
 * Re-connect to a host
 */
class BAlarmPortalMonitorControllerClosure extends Command
{
  BAlarmPortalMonitorControllerClosure(BAlarmPortal.MonitorController controller, BWidget parent, BModule module, String key)
      {
        super(parent, module, key);
        this.controller = controller;
      }


    //-------------------------------------------------------------------------
    // Slot Invocation
    //-------------------------------------------------------------------------

    public CommandArtifact doInvoke()
    {
      int selRow = controller.getTable().getSelection().getRow();
      // Column 5 supplies the lower bound for the alarm query; it is read here because the same
      // cell is overwritten with the current time further down.
      BAbsTime timestamp = (BAbsTime)controller.getTable().getModel().getValueAt(selRow, 5);

      // The entry is fetched outside the try so the error dialog in the catch block can still name
      // its host ord.
      BConsoleRecord entry = ((BAlarmPortal.MonitorModel)controller.getTable().getModel()).getConsoleEntry(selRow);
      try {
        controller.portal.tool.connectToServer(controller.portal, entry);
        BConsoleRecipient r = controller.portal.tool.getRecipientForRecord(entry);
        BOrd recipientBOrd;
        // The useFoxs flag picks the scheme. For example, port 4911 with useFoxs true gives
        // "foxs:4911|station:|" followed by the console ord, resolved relative to the host ord.
        if (entry.getUseFoxs())
        {
          recipientBOrd =  BOrd.make(entry.getHostOrd(),
              "foxs:"+entry.getPort()+
              "|station:|" + entry.getConsoleOrd().toString());
        }
        else
        {
          recipientBOrd =  BOrd.make(entry.getHostOrd(),
              "fox:"+entry.getPort()+
              "|station:|" + entry.getConsoleOrd().toString());
        }

        String ordQueryBase = controller.portal.console.channel(r).getInitialAlarmQuery(controller.portal.console, r, recipientBOrd).toString();

        // Concatenates " and timestamp >= AbsTime '…'" onto the base query text, so only alarms at
        // or after the stored time are resolved against recipient r.
        BICollection ack =
                (BICollection)BOrd.make(ordQueryBase + " and timestamp" +
                        " >= AbsTime '"+timestamp.encodeToString()+"'" 
                    ).get(r);
                
        ((BAlarmPortal.MonitorModel)controller.getTable().getModel()).set(selRow, 5, BAbsTime.now());
        Cursor cur = ack.cursor();
        // Records come through a SourceModCursor built from the query cursor and recipientBOrd,
        // and each one goes to processAlarm on the portal console.
        BPortalAlarmConsole.SourceModCursor srcCur = new BPortalAlarmConsole.SourceModCursor(recipientBOrd, cur);
        while (srcCur.next())
        {
          BAlarmRecord ar = (BAlarmRecord)srcCur.get();
          controller.portal.console.processAlarm(ar);
        }


      }
      catch (Exception e) {
        BDialog.error(controller.portal, BAlarmPortal.lexicon.getText("alarm.connectFailed"),
            BAlarmPortal.lexicon.getText("messages.connectionError",
                new Object[] { entry.getHostOrd() }), e);
      }
      return null;
    }
    private final BAlarmPortal.MonitorController controller;
}
