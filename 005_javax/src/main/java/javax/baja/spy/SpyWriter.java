/*
 * Extends HtmlWriter with the FilePath of the page being written, an optional Context, and helpers
 * for two-column property tables. Call startProps, then prop once per row, then endProps to close
 * the table. w prints BAbsTime values in one fixed time format and passes every other value to
 * print unchanged.
 */
package javax.baja.spy;

import java.io.OutputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.baja.file.FilePath;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;

/**
  * HtmlWriter with helpers for writing spy property tables.
  */
public class SpyWriter
  extends HtmlWriter
{

  public SpyWriter(Writer out, FilePath path)
  {
    // The constructors without a Context pass null, so getContext returns null for writers built
    // with them.
    this(out, path, null);
  }

  public SpyWriter(Writer out, FilePath path, Context cx)
  {
    super(out);
    this.path = path;
    this.cx = cx;
  }

  public SpyWriter(OutputStream out, FilePath path)
  {
    this(out, path, null);
  }

  public SpyWriter(OutputStream out, FilePath path, Context cx)
  {
    super(out);
    this.path = path;
    this.cx = cx;
  }

  public FilePath getPath() { return path; }
  public Context getContext() { return cx; }

  public HtmlWriter w(Object s)
  {
    // absolute times are printed with timeFormat
    if (s instanceof BAbsTime)
    {
      BAbsTime time = (BAbsTime)s;
      // A null BAbsTime value prints the word null instead of a formatted time.
      if (time == null || time.isNull())
        print("null");
      else
      {
        String text;
        // getMillis is wrapped in a Date because SimpleDateFormat formats Dates.
        synchronized (timeFormat) { text = timeFormat.format(new Date(time.getMillis())); }
        print(text);
      }
    }
    else
    {
      print(s);
    }
    return this;
  }

  public SpyWriter startProps()
  {
    startTable(false);
    return this;
  }

  public SpyWriter startProps(String title)
  {
    startTable(false);
    // The title row spans 2 columns to cover the key and value columns.
    trTitle(title, 2);
    return this;
  }

  public SpyWriter prop(Object a, Object b)
  {
    w("<tr>").th(a).td(b).w("</tr>\n");
    return this;
  }

  public SpyWriter prop(Object a, boolean b)
  {
    // The value is converted with String.valueOf, so true prints as "true"; the int and double
    // overloads do the same, e.g. 2.5 prints as "2.5".
    w("<tr>").th(a).td(String.valueOf(b)).w("</tr>\n");
    return this;
  }

  public SpyWriter prop(Object a, int b)
  {
    w("<tr>").th(a).td(String.valueOf(b)).w("</tr>\n");
    return this;
  }

  public SpyWriter prop(Object a, double b)
  {
    w("<tr>").th(a).td(String.valueOf(b)).w("</tr>\n");
    return this;
  }

  public SpyWriter endProps()
  {
    endTable();
    return this;
  }

  /**
   * Set only by the constructors and read through getPath and getContext.
   */
  Context cx;
  FilePath path;

  /**
   * Shared SimpleDateFormat is not thread-safe, so w() formats under its lock. Example
   * output: 14:05:09 03-Mar-21 UTC.
   */
  static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss dd-MMM-yy zzz");
}
