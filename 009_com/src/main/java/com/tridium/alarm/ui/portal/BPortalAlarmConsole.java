package com.tridium.alarm.ui.portal;

import com.tridium.alarm.BConsoleRecipient;
import com.tridium.alarm.ui.BAlarmConsole;
import com.tridium.alarm.ui.BAlarmConsoleUIChannel;
import com.tridium.fox.sys.BFoxSession;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPortalAlarmConsole is the alarm console of the alarm portal, which shows the alarms of the
 * console recipients of several stations in one table: the console channel gives it a copy of
 * each alarm whose source carries the ord of the recipient it came from.
 */
public class BPortalAlarmConsole
  extends BAlarmConsole
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPortalAlarmConsole.class);

  /**
   * Loaded with the portal tool: the console shows its recipient's title and starts empty; the
   * portal window loads the alarms of each console as it connects to it.
   */
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    tool = (BAlarmPortalTool)value;
    super.doLoadValue(tool.getAlarmPortalConsoleRecipient(), cx);
  }

  /**
   * This is empty so the inherited load neither queries one station nor registers. Handler and
   * remote stay null, so unregister has nothing to drop.
   */
  protected void loadAlarms(Context cx) {}

  /** Called once a console's alarms are loaded: sorts them and fits the columns. */
  public void init()
  {
    sourceModel.sortByColumn(getSortColumn(), getSortDirection());
    sourceModel.updateTable();
    loadComplete();
  }

  /** The console channel of the recipient's fox session. */
  public BAlarmConsoleUIChannel channel(BConsoleRecipient recipient)
  {
    // The cast requires the recipient to be on a fox session.
    return uiChannel((BFoxSession)recipient.getSession());
  }

  /**
   * Acknowledges each alarm at the station of the console it came from, with its source as that
   * station has it (without the recipient's ord).
   */
  protected void ackAlarms(BAlarmRecord[] records)
  {
    for (int i = 0; i < records.length; ++i)
    {
      // Records are acknowledged one at a time, each at its own station. A failure stops the rest,
      // and earlier ones stay acknowledged.
      if (records[i].isAcknowledged()) continue;
      BOrdList src = records[i].getSource();
      BConsoleRecipient recipient = recipientOf(records[i]);
      BAlarmRecord rec = ackPending(records[i], ctx == null ? null : ctx.getUser());
      BAlarmRecord ack = (BAlarmRecord)rec.newCopy();
      // The last ord is the one SourceModCursor appended. Example: source [a, b, R] is sent as [a,
      // b], while the row keeps [a, b, R].
      ack.setSource(BOrdList.remove(src, src.size() - 1));
      try
      {
        channel(recipient).ackAlarms(recipient, new BAlarmRecord[] { ack });
        // The row shows ack pending only after its station accepted the acknowledgement.
        sourceModel.update(rec);
      }
      catch (Exception e)
      {
        showError(lexicon.getText("alarmConsole.cannotAck"), e);
        return;
      }
    }
  }

  /** The alarm service of the station of the console the alarm came from. */
  public BAlarmService getAlarmService(BAlarmRecord rec)
  {
    BConsoleRecipient recipient = recipientOf(rec);
    return recipient == null ? null : (BAlarmService)((BFoxSession)recipient.getSession()).getService(BAlarmService.TYPE);
  }

  /** The console recipient the alarm came from: the last ord of its source. */
  BConsoleRecipient recipientOf(BAlarmRecord rec)
  {
    BOrdList src = rec.getSource();
    // The key is the string form of the appended ord. A recipient missing from the tool gives
    // null.
    return (BConsoleRecipient)tool.recipients.get(src.get(src.size() - 1).toString());
  }

  /** Takes the alarms of the console out of the table. */
  public void removeAlarmsFrom(BConsoleRecord rec)
  {
    // This must match the string form of the ord appended to each source. Example: host H, fox,
    // port P and console C give "H|fox:P|station:|C".
    String ord = rec.getHostOrd() + (rec.getUseFoxs() ? "|foxs:" : "|fox:") + rec.getPort() + "|station:|" + rec.getConsoleOrd();
    // The count methods take the same lock, so none of them reads the rows while this loop removes
    // them.
    synchronized (sourceModel)
    {
      // The loop runs backwards because removeSource can drop rows, which would shift the indexes
      // still to visit.
      for (int i = sourceModel.getRowCount() - 1; i >= 0; --i)
      {
        BOrdList src = sourceModel.getRecord(i).getSource();
        if (src.get(src.size() - 1).toString().equals(ord)) sourceModel.removeSource(src);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Counts
////////////////////////////////////////////////////////////////

  public int getAckedAlarmCount()
  {
    int n = 0;
    synchronized (sourceModel)
    {
      for (int i = 0; i < sourceModel.getRowCount(); ++i)
        n += sourceModel.getAckedCountForSource(sourceModel.getRecord(i).getSource());
    }
    return n;
  }

  /** The alarms not acknowledged yet (ack pending ones too). */
  public int getUnackedAlarmCount()
  {
    synchronized (sourceModel) { return sourceModel.getAlarmCount() - getAckedAlarmCount(); }
  }

  /** True when the most recent alarm of a source is not normal. */
  public boolean sourcesInAlarm()
  {
    synchronized (sourceModel)
    {
      for (int i = 0; i < sourceModel.getRowCount(); ++i)
        if (!sourceModel.getRecord(i).isNormal()) return true;
    }
    return false;
  }

  /** The newest alarm shown, or null. */
  public BAlarmRecord getMostRecentRecord()
  {
    BAlarmRecord last = null;
    synchronized (sourceModel)
    {
      for (int i = 0; i < sourceModel.getRowCount(); ++i)
      {
        BAlarmRecord rec = sourceModel.getRecord(i);
        // On equal timestamps the earlier row is kept.
        if (last == null || rec.getTimestamp().isAfter(last.getTimestamp())) last = rec;
      }
    }
    return last;
  }

////////////////////////////////////////////////////////////////
// SourceModCursor
////////////////////////////////////////////////////////////////

  /**
   * Hands out copies of the alarms of a console's cursor whose source carries the console's ord,
   * as the console channel gives the portal's consoles the alarms it routes.
   */
  public static class SourceModCursor
    implements Cursor
  {
    public SourceModCursor(BOrd ord, Cursor cursor)
    {
      this.ord = ord;
      this.cursor = cursor;
    }

    public Context getContext() { return cursor.getContext(); }

    public boolean next() { return cursor.next(); }

    public boolean nextComponent() { return cursor.nextComponent(); }

    public boolean next(Class type) { return cursor.next(type); }

    public BObject get()
    {
      // The source is changed on newCopy's result, not on the record the wrapped cursor holds.
      BAlarmRecord rec = (BAlarmRecord)((BAlarmRecord)cursor.get()).newCopy();
      // The appended ord is always last, which is what recipientOf and removeAlarmsFrom read.
      rec.setSource(BOrdList.add(rec.getSource(), ord));
      return rec;
    }

    private final BOrd ord;
    private final Cursor cursor;
  }

  BAlarmPortalTool tool;
}
