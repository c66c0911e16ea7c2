/*
 * Keeps an ordered, optionally bounded list of JobLogItem entries that record a job's progress.
 * The message, success, failed and start methods each tag a new item with an id. A start is closed
 * by a later end call, which rewrites the newest entry in place instead of adding one. Every
 * insertion passes through add, which drops the oldest entries once a non-negative limit is
 * exceeded, and encode and decode convert the whole log to and from newline-separated text.
 */
package javax.baja.job;

import com.tridium.util.ThrowableUtil;

import java.util.StringTokenizer;

import javax.baja.nre.util.Array;
import javax.baja.sys.BAbsTime;
import javax.baja.util.BFormat;

/**
 * JobLog is a timeline of job events and actions.
 *
 */
public final class JobLog
{

  ////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public final int size()
  {
    return items.size();
  }

  public final JobLogItem getItem(int i)
  {
    // Index 0 is the oldest surviving entry, because add appends at the end and trimming removes
    // from index 0.
    return (JobLogItem)items.get(i);
  }

  public final JobLogItem[] getItems()
  {
    return (JobLogItem[])items.trim();
  }

  ////////////////////////////////////////////////////////////////
// Limit
////////////////////////////////////////////////////////////////

  public final void setLimit(int n)
  {
    // Trims at once, so a lowered limit also applies to existing entries; for example, a limit of
    // 3 on a log of 5 removes the two oldest. A limit of 0 empties the log, and -1, the initial
    // value, leaves it unbounded.
    limit = n;
    if (limit > -1)
      while (items.size() > limit)
        items.remove(0);
  }

  public final int getLimit()
  {
    return limit;
  }

  ////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  public final void start(String message)
  {
    // Id 1 marks an open step. A later end, endSuccess or endFailed call changes the id of
    // whatever item is newest at that moment to 3 or 4, so any message logged in between is the
    // item that gets rewritten.
    add(new JobLogItem(1, message));
  }

  public final void start(String message, String lexiconModule, String[] args)
  {
    add(new JobLogItem(1, message, lexiconModule, args));
  }

  public final void endSuccess(String message)
  {
    end(3, message, null);
  }

  public final void endSuccess(String message, String lexiconModule, String[] args)
  {
    end(3, message, lexiconModule, args, null);
  }

  public final void endSuccess()
  {
    end(3, null, null);
  }

  public final void endFailed(String message, Throwable e)
  {
    end(4, message, e);
  }

  public final void endFailed(String message, String lexiconModule, String[] args, Throwable e)
  {
    end(4, message, lexiconModule, args, e);
  }

  public final void endFailed(Throwable e)
  {
    end(4, null, e);
  }

  public final void endFailed(String message)
  {
    end(4, message, null);
  }

  public final void endFailed(String message, String lexiconModule, String[] args)
  {
    end(4, message, lexiconModule, args, null);
  }

  public final void end(int id, String message, Throwable e)
  {
    // Finishes the newest entry rather than adding one, so this call must follow its start with no
    // other add in between; on an empty log it does nothing.
    JobLogItem item = (JobLogItem)items.last();
    if (item == null)
      return;

    item.id = id;
    item.timestamp = BAbsTime.make();
    // A null or empty message leaves the text unchanged; otherwise, for example, start("Saving")
    // followed by endSuccess("done") yields "Saving; done".
    if (message != null && message.length() > 0)
      item.message += ("; " + message);
    // Existing details are kept when no throwable is given.
    if (e != null)
      item.details = ThrowableUtil.dumpToString(e);
  }

  public final void end(int id, String message, String lexiconModule, String[] args, Throwable e)
  {
    JobLogItem item = (JobLogItem)items.last();
    if (item == null)
      return;

    item.id = id;
    item.timestamp = BAbsTime.make();
    if (message != null && message.length() > 0)
    {
      // Only a non-empty message is run through the lexicon pattern with lexiconModule and args,
      // and the result is then appended the same way as in the plain variant.
      message = BFormat.getLexiconPattern(message, lexiconModule, args);
      item.message += ("; " + message);
    }
    if (e != null)
      item.details = ThrowableUtil.dumpToString(e);
  }

  public final void message(String message)
  {
    add(new JobLogItem(0, message));
  }

  public final void message(String message, String lexiconModule, String[] args)
  {
    add(new JobLogItem(0, message, lexiconModule, args));
  }

  public final void message(String message, String lexiconModule, String arg0)
  {
    add(new JobLogItem(0, message, lexiconModule, new String[] { arg0 }));
  }

  public final void message(String message, String lexiconModule)
  {
    add(new JobLogItem(0, message, lexiconModule, null));
  }

  public final void success(String message)
  {
    add(new JobLogItem(3, message));
  }

  public final void success(String message, String lexiconModule, String arg0)
  {
    add(new JobLogItem(3, message, lexiconModule, new String[] { arg0 }));
  }

  public final void success(String message, String lexiconModule)
  {
    add(new JobLogItem(3, message, lexiconModule, null));
  }

  public final void success(String message, String lexiconModule, String[] args)
  {
    add(new JobLogItem(3, message, lexiconModule, args));
  }

  public final void failed(String message)
  {
    add(new JobLogItem(4, message));
  }

  public final void failed(String message, String lexiconModule, String[] args)
  {
    add(new JobLogItem(4, message, lexiconModule, args));
  }

  public final void failed(String message, String lexiconModule, String arg0)
  {
    add(new JobLogItem(4, message, lexiconModule, new String[] { arg0 }));
  }

  public final void failed(String message, String lexiconModule)
  {
    add(new JobLogItem(4, message, lexiconModule, null));
  }

  public final void failed(String message, Throwable details)
  {
    add(new JobLogItem(4, message, details));
  }

  public final void failed(String message, String lexiconModule, String[] args, Throwable details)
  {
    add(new JobLogItem(4, message, lexiconModule, args, details));
  }

  public final void failed(String message, String lexiconModule, String arg0, Throwable details)
  {
    add(new JobLogItem(4, message, lexiconModule, new String[] { arg0 }, details));
  }

  public final void failed(String message, String lexiconModule, Throwable details)
  {
    add(new JobLogItem(4, message, lexiconModule, null, details));
  }

  public final void add(JobLogItem item)
  {
    // Because trimming happens after appending, a limit of 0 removes the new item at once.
    items.add(item);
    if (limit > -1)
      while (items.size() > limit)
        items.remove(0);
  }

  ////////////////////////////////////////////////////////////////
// Codec
////////////////////////////////////////////////////////////////

  /**
   * Encode into a string.
   */
  public final String encode()
  {
    StringBuffer s = new StringBuffer();
    // Every item, including the last, is followed by '\n', so a non-empty result ends with a
    // newline.
    for (int i = 0; i < size(); ++i)
      s.append(getItem(i).encode()).append('\n');
    return s.toString();
  }

  /**
   * Decode a string into a JobLog.
   */
  public static final JobLog decode(String s)
    throws Exception
  {
    JobLog log = new JobLog();
    // StringTokenizer skips empty tokens, so blank lines and encode's trailing newline produce no
    // items; an item encoding that contained '\n' would be split into separate lines.
    StringTokenizer st = new StringTokenizer(s, "\n");
    while (st.hasMoreTokens())
    {
      String line = st.nextToken();
      // The decoded log has limit -1, so every line is kept, and any exception from
      // JobLogItem.decode aborts the whole decode.
      log.add(JobLogItem.decode(line));
    }
    return log;
  }

  ////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  Array items = new Array(JobLogItem.class);
  int limit = -1;
}
