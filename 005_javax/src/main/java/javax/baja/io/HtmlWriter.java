package javax.baja.io;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * HtmlWriter is a PrintWriter with helpers for writing HTML. The
 * helpers write their arguments as they are (they may hold markup),
 * except safe() which escapes text.
 */
public class HtmlWriter
  extends PrintWriter
{

  public HtmlWriter(Writer out)
  {
    // Characters are encoded by the given writer, not here.
    super(out);
  }

  /**
   * Write UTF-8 to the stream.
   */
  public HtmlWriter(OutputStream out)
  {
    // UTF-8 is set explicitly, so the bytes do not depend on the platform's default charset.
    super(new OutputStreamWriter(out, StandardCharsets.UTF_8));
  }

  /**
   * Write the object's string form.
   */
  public HtmlWriter w(Object s)
  {
    // Nothing is escaped; a null argument prints "null".
    print(s);
    return this;
  }

  /**
   * Write a non-breaking space.
   */
  public HtmlWriter nbsp()
  {
    print("&nbsp;");
    return this;
  }

  /**
   * Write a newline.
   */
  public HtmlWriter nl()
  {
    print('\n');
    return this;
  }

  /**
   * Write the text with the HTML special characters escaped.
   */
  public HtmlWriter safe(Object s)
  {
    // String.valueOf makes a null argument print "null" rather than fail.
    String str = String.valueOf(s);
    for (int i = 0; i < str.length(); ++i)
    {
      char c = str.charAt(i);
      switch (c)
      {
        case '<': print("&lt;"); break;
        case '>': print("&gt;"); break;
        case '&': print("&amp;"); break;
        case '"': print("&quot;"); break;
        // The single quote is escaped too, because attr() and a() quote their values with single
        // quotes.
        case '\'': print("&#39;"); break;
        default: print(c);
      }
    }
    return this;
  }

  /**
   * Write an attribute: name='value', the value escaped but for the
   * character references it holds (the script of an hx event writes its
   * quotes as &amp;quot;), which stand as they are.
   */
  public HtmlWriter attr(String name, Object value)
  {
    w(name).w("='");
    String s = String.valueOf(value);
    // Character references are copied as they stand and only the text between them is escaped:
    // "a&amp;b<c" becomes "a&amp;b&lt;c".
    java.util.regex.Matcher m = REFERENCE.matcher(s);
    int at = 0;
    while (m.find())
    {
      safe(s.substring(at, m.start())).print(m.group());
      at = m.end();
    }
    return safe(s.substring(at)).w("'");
  }

  /**
   * This matches decimal, hex and named references ending in ';'. A bare '&' does not match and is
   * escaped to "&amp;".
   */
  private static final java.util.regex.Pattern REFERENCE =
    java.util.regex.Pattern.compile("&(#[0-9]+|#x[0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");

  /**
   * Write a link: &lt;a href='href'&gt;text&lt;/a&gt;.
   */
  /** A link whose text is its href. */
  public HtmlWriter a(String href) { return a(href, href); }

  public HtmlWriter a(String href, Object text)
  {
    // Only the href is encoded; the link text is written raw and may hold markup.
    return w("<a href='").w(href(href)).w("'>").w(text).w("</a>");
  }

  /**
   * The href with the characters which may not stand in an href
   * attribute (space, quotes, angle brackets) percent encoded.
   */
  public String href(String href)
  {
    StringBuffer s = new StringBuffer(href.length() + 8);
    for (int i = 0; i < href.length(); ++i)
    {
      char c = href.charAt(i);
      if (c == ' ' || c == '\'' || c == '"' || c == '<' || c == '>')
      {
        s.append('%');
        if (c < 0x10) s.append('0');
        // For example, a space becomes "%20" and '<' becomes "%3C". Other characters, '&'
        // included, pass unchanged.
        s.append(Integer.toHexString(c).toUpperCase());
      }
      else s.append(c);
    }
    return s.toString();
  }

  public HtmlWriter startTable(boolean border)
  {
    return w(border ? "<table border='1' cellpadding='2' cellspacing='0'>\n" : "<table cellpadding='2' cellspacing='0'>\n");
  }

  public HtmlWriter endTable()
  {
    return w("</table>\n");
  }

  /**
   * A row of one title cell spanning the columns.
   */
  public HtmlWriter trTitle(Object title, int span)
  {
    return w("<tr><th colspan='").w(String.valueOf(span)).w("' align='left' bgcolor='#c0c0c0'>").w(title).w("</th></tr>\n");
  }

  /**
   * A title (column heading) cell.
   */
  public HtmlWriter thTitle(Object title)
  {
    return w("<th align='left' bgcolor='#c0c0c0'>").w(title).w("</th>");
  }

  /**
   * A heading cell.
   */
  public HtmlWriter th(Object s)
  {
    return w("<th align='left'>").w(s).w("</th>");
  }

  /**
   * A data cell.
   */
  public HtmlWriter td(Object s)
  {
    return w("<td>").w(s).w("</td>");
  }

  /**
   * A row of data cells.
   */
  public HtmlWriter tr(Object... cells)
  {
    w("<tr>");
    // Each cell goes through td(), so the cells are written unescaped.
    for (int i = 0; i < cells.length; ++i) td(cells[i]);
    return w("</tr>\n");
  }
}
