package javax.baja.job;

import com.tridium.util.ThrowableUtil;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.util.BFormat;

/**
 * JobLogItem is one entry of a JobLog: an id telling what kind of
 * entry it is, a timestamp, a message and optional details (such
 * as the stack trace of a failure).  The message and details are
 * kept as BFormat patterns, so entries made from a lexicon key are
 * shown in the language of the reader.
 */
public final class JobLogItem
{

////////////////////////////////////////////////////////////////
// Ids
////////////////////////////////////////////////////////////////

  public static final int MESSAGE  = 0;
  public static final int RUNNING  = 1;
  public static final int CANCELED = 2;
  public static final int SUCCESS  = 3;
  public static final int FAILED   = 4;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public JobLogItem(int id, BAbsTime timestamp, String message, String details)
  {
    this.id = id;
    this.timestamp = timestamp;
    // A null message is kept as "", while null details stay null to mean there are none.
    this.message = message == null ? "" : message;
    this.details = details;
  }

  public JobLogItem(int id, String message, String details)
  {
    // Items made without a timestamp are stamped with the current time.
    this(id, BAbsTime.make(), message, details);
  }

  public JobLogItem(int id, String message)
  {
    this(id, message, (String)null);
  }

  public JobLogItem(int id, String message, Throwable details)
  {
    // The failure is kept as its dumped text, such as a stack trace, not as the Throwable.
    this(id, message, details == null ? null : ThrowableUtil.dumpToString(details));
  }

  /**
   * Make an item whose message is the lexicon entry of the key in
   * the module (the module first, as the job log's callers pass it),
   * filled in with the args.
   */
  public JobLogItem(int id, String lexiconModule, String key, String[] args)
  {
    this(id, BFormat.getLexiconPattern(lexiconModule, key, args), (String)null);
  }

  public JobLogItem(int id, String lexiconModule, String key, String[] args, Throwable details)
  {
    this(id, BFormat.getLexiconPattern(lexiconModule, key, args), details);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public int getId() { return id; }

  /**
   * Get the id as a tag: message, running, canceled, success or failed.
   */
  public String getIdString()
  {
    // Ids outside 0..4 are shown as their number, so id 7 gives "7".
    if (id >= 0 && id < idTags.length) return idTags[id];
    return String.valueOf(id);
  }

  /**
   * The tags are not localized, so the context is not used.
   */
  public String getIdString(Context cx)
  {
    return getIdString();
  }

  public BAbsTime getTimestamp() { return timestamp; }

  /**
   * Get the message as stored, before formatting.
   */
  public String getMessagePattern() { return message; }

  /**
   * With a null context the pattern is formatted without one.
   */
  public String getMessage() { return getMessage(null); }

  /**
   * Get the message formatted for the context.
   */
  public String getMessage(Context cx) { return format(message, cx); }

  /**
   * Get the details as stored, before formatting, or null.
   */
  public String getDetailsPattern() { return details; }

  public String getDetails() { return getDetails(null); }

  /**
   * Get the details formatted for the context, or null.
   */
  public String getDetails(Context cx) { return details == null ? null : format(details, cx); }

  /**
   * A pattern that cannot be formatted is shown as stored, so a bad entry still reads instead of
   * throwing.
   */
  private static String format(String pattern, Context cx)
  {
    try
    {
      return BFormat.format(pattern, null, cx);
    }
    catch (RuntimeException e)
    {
      return pattern;
    }
  }

  public String toString()
  {
    return getIdString() + " " + timestamp + " " + getMessage() + (details == null ? "" : "\n" + getDetails());
  }

  /**
   * The item as text for the context: id, time, message and details.
   */
  public String toString(Context cx)
  {
    return getIdString(cx) + " " + timestamp.toString(cx) + " " + getMessage(cx) + (details == null ? "" : "\n" + getDetails(cx));
  }

////////////////////////////////////////////////////////////////
// Codec
////////////////////////////////////////////////////////////////

  /**
   * Encode into one line: id, timestamp millis, message and details
   * separated by '|'.  Backslash, '|', newline and carriage return
   * are escaped; a null details field is written as "\0".
   */
  public String encode()
  {
    StringBuffer s = new StringBuffer();
    // The timestamp is stored as millis, so decode rebuilds it with BAbsTime.make(millis).
    s.append(id).append('|').append(timestamp.getMillis()).append('|');
    escape(s, message);
    s.append('|');
    // The marker "\0" cannot clash with real details: a backslash in the text is doubled, so text
    // reading \0 is written as \\0.
    if (details == null) s.append("\\0"); else escape(s, details);
    return s.toString();
  }

  /**
   * Decode an item from the string made by encode().
   */
  public static JobLogItem decode(String s)
    throws Exception
  {
    String[] f = new String[4];
    int n = 0;
    int start = 0;
    // Stop after the third separator; the rest is the details field. An escaped char is skipped,
    // so the pair \\ never escapes the next char.
    for (int i=0; i<s.length() && n<3; ++i)
    {
      char c = s.charAt(i);
      if (c == '\\') { ++i; continue; }
      if (c == '|') { f[n++] = s.substring(start, i); start = i+1; }
    }
    // Fewer than three separators means the text is not from encode, for example "3|12" alone.
    if (n != 3) throw new IllegalArgumentException("Invalid job log item: " + s);
    f[3] = s.substring(start);

    int id = Integer.parseInt(f[0]);
    BAbsTime timestamp = BAbsTime.make(Long.parseLong(f[1]));
    String message = unescape(f[2]);
    // Only the exact marker means null; empty details "" decode to "".
    String details = f[3].equals("\\0") ? null : unescape(f[3]);
    return new JobLogItem(id, timestamp, message, details);
  }

  private static void escape(StringBuffer s, String text)
  {
    for (int i=0; i<text.length(); ++i)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '\\': s.append("\\\\"); break;
        // '|' becomes \p rather than \| so a raw '|' only ever appears as a field separator.
        case '|':  s.append("\\p"); break;
        case '\n': s.append("\\n"); break;
        case '\r': s.append("\\r"); break;
        default:   s.append(c);
      }
    }
  }

  private static String unescape(String text)
  {
    StringBuffer s = new StringBuffer(text.length());
    for (int i=0; i<text.length(); ++i)
    {
      char c = text.charAt(i);
      // A lone backslash at the end is kept as it is.
      if (c != '\\' || i+1 == text.length()) { s.append(c); continue; }
      c = text.charAt(++i);
      switch (c)
      {
        case 'p': s.append('|'); break;
        case 'n': s.append('\n'); break;
        case 'r': s.append('\r'); break;
        // Covers \\ giving a backslash; any other escaped char is kept without its backslash.
        default:  s.append(c);
      }
    }
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String[] idTags = { "message", "running", "canceled", "success", "failed" };

  // package access: JobLog.end() updates the last item in place
  int id;
  /**
   * Package access: JobLog.end() changes these in place, so an item is not immutable.
   */
  BAbsTime timestamp;
  String message;
  String details;
}
